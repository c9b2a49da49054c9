// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.CodecHandler: turns values into the
// bytes stored in Redis.
package cn.galvevio.api.commons.redis.jedis;

import java.nio.charset.StandardCharsets;

public final class CodecHandler {

	private CodecHandler() {
	}

	/**
	 * The decimal text of the number in UTF-8, e.g. 12 gives "12": the form readers use for hash
	 * fields and values.
	 */
	public static byte[] encode(Long value) {
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}
}
