// Stand-in for the maker's cn.vika.memcached.CasValue: a cached value with the CAS token memcached
// gave it on a gets, handed back on a cas.
package cn.vika.memcached;

public class CasValue<T> {

	private T value;

	private final long casUnique;

	public CasValue(T value, long casUnique) {
		this.value = value;
		this.casUnique = casUnique;
	}

	public T getValue() {
		return value;
	}

	/**
	 * Replaces the value; the token stays, so a later cas succeeds only if the entry is unchanged.
	 */
	public void setValue(T value) {
		this.value = value;
	}

	public long getCasUnique() {
		return casUnique;
	}
}
