/*
 * Describes where a graph change event came from: an id, a source code, the local receiving
 * address and the remote address. The static origin factories pass null for any part they do not
 * take. The private constructor replaces a null id, source or local address with class-wide
 * defaults. Those defaults are computed once, at class initialisation, from this host's address,
 * while the remote address is stored exactly as given. Instances never change after construction
 * and order by id. The nested GraphOriginFields enum maps the four attributes to short field names
 * for the JSON form.
 */
package com.weibo.graph.stream.events.local;

import cn.galvevio.api.commons.util.IPUtils;

import com.weibo.graph.stream.events.Origin;
import com.weibo.graph.util.NetUtil;
import com.weibo.graph.util.Objects;

import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * 图数据变更事件来源信息;
 */
public class GraphOrigin implements Origin {
	
	/**
	 * These defaults are initialised in declaration order when the class loads, and each helper
	 * that needs the host asks NetUtil.localhost separately.
	 */
	private static final SocketAddress defaultLocalhost =allocateLocalhost();//接收数据的服务器
	private static final Integer defaultOriginId =allocateId();//事件编号;
	private static final Integer defaultSource =allocateSource();//事件来源;
	
	private final Integer id;
	private final Integer source;
	private final SocketAddress localhost;
	private final SocketAddress remote;
	
	/**
	 * 事件来源Json字符串字段名称枚举类;
	 */
	public static enum GraphOriginFields {
		/**
		 * 频道编号; 
		 */
		CHANNEL_ID{
			public String fieldName() {
				return CHANNEL_ID_FIELD_NAME;
			}
		},
		/**
		 * 数据来源;
		 */
		SOURCE{
			public String fieldName() {
				return SOURCE_ID_FIELD_NAME;
			}
		},
		/**
		 * 接收IP和端口;
		 */
		LOCALHOST{
			public String fieldName() {
				return LOCALHOST_ID_FIELD_NAME;
			}
		},
		/**
		 * 远端WEB服务器IP和端口;
		 */
		REMOTE{
			public String fieldName() {
				return REMOTE_ID_FIELD_NAME;
			}
		}
		;
		
		/**
		 * Short keys used in place of readable names; the field name returned by each constant is
		 * one of these.
		 */
		private static final String CHANNEL_ID_FIELD_NAME ="cid";
		private static final String SOURCE_ID_FIELD_NAME ="src";
		private static final String LOCALHOST_ID_FIELD_NAME ="prsat";
		private static final String REMOTE_ID_FIELD_NAME ="cmfm";
		
		public abstract String fieldName();
		
	}
	
	/**
	 * 创建事件来源对象;
	 * @param remote 远端地址;
	 * @return 创建事件来源对象
	 */
	public static GraphOrigin origin(SocketAddress remote) {
		// Only the remote address is supplied; the id, source and local address all take the
		// defaults.
		return new GraphOrigin(null,null,null,remote);
	}
	/**
	 * 创建事件来源对象;
	 * @param localhost 接收地址;
	 * @param remote 远端地址;
	 * @return 创建事件来源对象
	 */
	public static GraphOrigin origin(SocketAddress localhost,SocketAddress remote) {
		return new GraphOrigin(null,null,localhost,remote);
	}
	/**
	 * 创建事件来源对象;
	 * @param source 事件来源;
	 * @param localhost 接收地址;
	 * @param remote 远端地址;
	 * @return 创建事件来源对象
	 */
	public static GraphOrigin origin(Integer source,SocketAddress localhost,SocketAddress remote) {
		return new GraphOrigin(null,source,localhost,remote);
	}
	/**
	 * 创建事件来源对象;
	 * @param id 事件编号;
	 * @param source 事件来源;
	 * @param localhost 接收地址;
	 * @param remote 远端地址;
	 * @return 创建事件来源对象;
	 */
	public static GraphOrigin origin(Integer id,Integer source,SocketAddress localhost,SocketAddress remote) {
		return new GraphOrigin(id,source,localhost,remote);
	}
	/**
	 * 创建事件来源对象, 为空的参数取默认值;
	 * @param id 事件编号;
	 * @param source 事件来源;
	 * @param localhost 接收地址;
	 * @param remote 远端地址;
	 */
	private GraphOrigin(/*Nullable*/Integer id,/*Nullable*/Integer source,
			/*Nullable*/SocketAddress localhost,SocketAddress remote) {
		// Each nullable argument is replaced independently, so any mix of given and defaulted
		// values is possible.
		if (id == null) {
			this.id =defaultOriginId;
		}else {
			this.id =id;
		}
		if (source == null) {
			this.source =defaultSource;
		}else {
			this.source =source;
		}
		if (localhost == null) {
			this.localhost =defaultLocalhost;
		}else {
			this.localhost =localhost;
		}
		// The remote address has no default and is kept even when null.
		this.remote =remote;
	}

	@Override
	public Integer id() {
		return id;
	}

	@Override
	public Integer source() {
		return source;
	}

	@Override
	public SocketAddress localAddress() {
		return localhost;
	}

	@Override
	public SocketAddress remoteAddress() {
		return remote;
	}
	/**
	* 排序规则: 按事件编号从小到大排列;
	* @param origin 比较对象;
	*/
	@Override
	public final int compareTo(Origin origin) {
		// Uses Integer.compareTo on the ids. A defaulted id is never positive, so such an origin
		// sorts before any origin that was given a positive id.
		return this.id().compareTo(origin.id());
	}
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("id", id())
				.add("source", source())
				.add("localAddress", localAddress())
				.add("remoteAddress", remoteAddress())
				.toString();
	}

	private static final SocketAddress allocateLocalhost() {
		final InetAddress local =NetUtil.localhost();
		// The host's address string is paired with the fixed port 8080, whatever port actually
		// received the data.
		return new WeiboInnerSocketAddress(local.getHostAddress(),8080);
	}
	private static final Integer allocateId() {
		final InetAddress ip =NetUtil.localhost();
		final int intIp =IPUtils.ipToInt(ip.getHostAddress());
		// The default id is forced to be non-positive. A positive result of 1000 becomes -1000,
		// while a result that is already zero or negative is kept as it is.
		return intIp > 0 ? -intIp : intIp ;
	}
	private static final Integer allocateSource() {
		// A source of -1 marks an origin whose source was not supplied.
		return -1;
	}
	
}
