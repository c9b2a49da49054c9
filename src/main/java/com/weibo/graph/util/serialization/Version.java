/*
 * Represents an immutable three-part version number, with each part from 0 to 127, ordered by
 * version, then major revision, then minor revision. Instances come from tag, which range-checks
 * ints before narrowing them to bytes, or from from, which takes a three-byte array. Both paths go
 * through the private constructor, which rejects negative bytes. The constructor precomputes the
 * byte triple and the dotted string that bytes() and string() serve later. equals, hashCode and
 * compareTo all use the same three fields, so equal versions compare as zero.
 */
package com.weibo.graph.util.serialization;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;

/**
 * 三段内部表示的版本号的类
 * 
 * 使用三个字节表示版本的相对顺序
 */
public final class Version implements Comparable<Version> {
	private final byte version;
	private final byte majorRevision;
	private final byte minorRevision;
	/**
	 * Kept private and handed out only as a copy by bytes(), so callers cannot alter a version's
	 * bytes.
	 */
	private final byte[] bytes;
	private final String string;

	private Version(byte version, byte majorRevision, byte minorRevision) {
		// A byte is signed, so a negative value here stands for an input above 127; this guards
		// arrays passed to from.
		checkArgument(version >= 0, "version(%s) is out of rage [0, 127]", version);
		checkArgument(majorRevision >= 0, "major revision(%s) is out of rage [0, 127]", majorRevision);
		checkArgument(minorRevision >= 0, "minor revision(%s) is out of rage [0, 127]", minorRevision);

		this.version = version;
		this.majorRevision = majorRevision;
		this.minorRevision = minorRevision;
		bytes = new byte[] {this.version, this.majorRevision, this.minorRevision};
		string = Joiner.on('.').join(this.version, this.majorRevision, this.minorRevision);
	}

	public static Version tag(int version, int major, int minor) {
		checkArgument(version >= 0 && version <= 0x7F, "version(%s) is out of rage [0, 127]", version);
		checkArgument(major >= 0 && major <= 0x7F, "major revision(%s) is out of rage [0, 127]", major);
		checkArgument(minor >= 0 && minor <= 0x7F, "minor revision(%s) is out of rage [0, 127]", minor);

		return new Version((byte) version, (byte) major, (byte) minor);
	}

	public static Version from(byte[] numberings) {
		checkArgument(checkNotNull(numberings, "numberings must not be null").length == 3, "numberings must contain only 3 bit numbers");
		return new Version(numberings[0], numberings[1], numberings[2]);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("Version", Joiner.on('.').join(version, majorRevision, minorRevision)).toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Version)) {
			return false;
		}

		Version other = (Version) obj;
		return version == other.version && majorRevision == other.majorRevision && minorRevision == other.minorRevision;
	}

	@Override
	public int compareTo(@Nonnull Version o) {
		Version other = checkNotNull(o);

		// Parts stay within 0 to 127, so the differences cannot overflow; for example, 1.2.0
		// against 1.0.5 returns 2.
		int differenceFromVersion = (this.version - other.version);
		if (differenceFromVersion == 0) {
			int differenceFromMajor = (this.majorRevision - other.majorRevision);
			if (differenceFromMajor == 0) {
				return (this.minorRevision - other.minorRevision);
			}
			return differenceFromMajor;
		}
		return differenceFromVersion;
	}

	@Override
	public int hashCode() {
		int hash = 23;
		int primeNumber = 37;

		// For 1.2.3: 23*37+1=852, then 852*37+2=31526, then 31526*37+3=1166465.
		hash = hash * primeNumber + this.version;
		hash = hash * primeNumber + this.majorRevision;
		hash = hash * primeNumber + this.minorRevision;

		return hash;
	}

	public byte[] bytes() {
		byte[] copied = new byte[bytes.length];
		System.arraycopy(bytes, 0, copied, 0, bytes.length);
		return copied;
	}

	public String string() {
		return string;
	}
}
