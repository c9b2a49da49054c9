// Stand-in for the maker's com.weibo.api.common.jedis.JedisMSShardingSupport: picks the Redis server
// of a key among its servers, by CRC32 of the key.
package com.weibo.api.common.jedis;

import cn.galvevio.api.commons.redis.balancer.JedisMSServer;
import cn.galvevio.api.commons.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class JedisMSShardingSupport {

	private List<JedisMSServer> servers;

	public void setServers(List<JedisMSServer> servers) {
		this.servers = servers;
	}

	public JedisMSServer getServer(String key) {
		return servers.get(Util.crc32(key.getBytes(StandardCharsets.UTF_8)) % servers.size());
	}

	/**
	 * Each server here takes reads and writes alike, so reader and writer are the same.
	 */
	public JedisMSServer getReader(String key) {
		return getServer(key);
	}

	public JedisMSServer getWriter(String key) {
		return getServer(key);
	}
}
