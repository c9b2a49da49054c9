package cn.galvevio.api.data.storage;

import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.Map;

/**
 * A key-value storage, and the naming of the keys every cache and counter uses.
 * <p>
 * A key is {@code <id>.<type>}, optionally followed by more parts, e.g. {@code 11.friendlist_remark}
 * or, for a field of a hash, {@code 11.friendlist_remark.12}: the id part before the first separator is
 * the "sql key" (the owner the key is sharded by), the part after the last separator the bare suffix.
 */
public abstract class StorageAble<T> {

	public static final String SEP = ".";

	/**
	 * What a key holds. The name is the key's type part.
	 */
	public enum Type {
		// follow graph
		graph_followers_list,
		friendlist_fans_new,
		friendlist_fans_foremost,
		friendlist_attentions_residual,
		friendlist_bothfans_residual,
		friendlist_remark,
		friendlist_recommend,
		friendlist_interaction,
		friendlist_blacklist,
		attention_uid_secret,
		attention_uid_friends_source,
		attention_uid_followers_source,
		attention_uid_friends_page_source,
		// mutes by scope and remarks by relation, in Redis
		friendlist_mute_followings,
		friendlist_mute_bifollowings,
		friendlist_mute_bidirectional_bifollowings,
		friendlist_remark_attention,
		friendlist_remark_fan,
		friendlist_remark_none,
		// counters
		counter_user_bifollower,
		counter_page_att,
		counter_page_fans,
		// groups
		group_uids,
		group_gid_info,
		group_gid_members,
		group_ungroup,
		group_listed,
		group_like,
		group_member_reverse,
		group_member_reverse_set_caching
	}

	public abstract T get(String key);

	public abstract CasValue<T> getCas(String key);

	public abstract Map<String, T> getMulti(String[] keys);

	/**
	 * Every entry stored under the key.
	 */
	public abstract Map<String, T> getAll(String key);

	public abstract boolean set(String key, T value);

	public abstract boolean set(String key, T value, Date expdate);

	public abstract boolean setCas(String key, CasValue<T> value);

	public abstract boolean setCas(String key, CasValue<T> value, Date expdate);

	public abstract boolean delete(String key);

	/**
	 * @return {@code <rawKey>.<type>}, e.g. 11 and friendlist_remark give "11.friendlist_remark"
	 */
	public static String getCacheKey(long rawKey, Type type) {
		return rawKey + SEP + type.name();
	}

	public static String getCacheKey(String rawKey, Type type) {
		return rawKey + SEP + type.name();
	}

	/**
	 * @param suffix appended as it is, e.g. "." + groupId
	 */
	public static String getCacheKey(long rawKey, Type type, String suffix) {
		return getCacheKey(rawKey, type) + suffix;
	}

	/**
	 * @param suffix appended as it is, e.g. ".atlf"
	 */
	public static String getCacheKey(long rawKey, String suffix) {
		return rawKey + suffix;
	}

	/**
	 * @return the key of one field in the owner's hash: {@code <owner>.<type>.<field>}
	 */
	public static String getHashCacheKey(Long owner, Type type, Long field) {
		return getCacheKey(owner.longValue(), type) + SEP + field;
	}

	/**
	 * @return the id part of the key, before the first separator ("11" of "11.frmk.12")
	 */
	public static String getSqlKey(String key) {
		int end = key.indexOf(SEP);
		return end < 0 ? key : key.substring(0, end);
	}

	/**
	 * @return the key without its last part ("11.frmk" of "11.frmk.12"): the hash a field key lives in
	 */
	public static String getFullSqlKey(String key) {
		int end = key.lastIndexOf(SEP);
		return end < 0 ? key : key.substring(0, end);
	}

	/**
	 * @return the last part of the key, without the separator ("12" of "11.frmk.12")
	 */
	public static String getBareKeySuffixWithoutSep(String key) {
		return key.substring(key.lastIndexOf(SEP) + 1);
	}
}
