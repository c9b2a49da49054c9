/*
 * Keeps one static GsonConfigurer for the whole process and registers a fixed set of default
 * duplexinglizers on it when the class loads, each keyed by its duplexingFor() type. Every
 * instance of this class reads and changes that same configurer. setSerializeNulls and
 * setDuplexinglizers add settings and registrations on top of the defaults, and configure()
 * returns the shared object. No call in this class removes a registration or turns null
 * serialization off again.
 */
package com.weibo.graph.container.spring;

import com.weibo.graph.stream.messages.local.AliasEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.BlockEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.CircleEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.CircleMemberEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.CircleMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.CirclePriorityEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.CircleVisibilityMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.EventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.FollowerEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.FollowingEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.GraphGenreEnumMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.GraphHappeningEnumMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.GraphOriginMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.GsonConfigurer;
import com.weibo.graph.stream.messages.local.IntimateEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.JsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.MaskEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.MillisecondsTimeMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.OrderedCirclesMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.PrivateEventMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.SourceUserMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.TargetUserMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.TargetUsersMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.UUIDLongEventIdMessageJsonDuplexinglizer;
import com.weibo.graph.stream.messages.local.WeiboInnerSocketAddressMessageJsonDuplexinglizer;
import com.weibo.graph.util.GenericUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * gson configurer.
 *
 */
public final class GraphGsonConfigurer {
	
	/**
	 * Filled by the static block just below. Its contents are then registered in list order.
	 */
	private static List<JsonDuplexinglizer<? extends Object>> DEFAULT_DUPLEXINGLIZERS = new ArrayList<JsonDuplexinglizer<? extends Object>>();
	
	static {
		DEFAULT_DUPLEXINGLIZERS.add(new WeiboInnerSocketAddressMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new UUIDLongEventIdMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new SourceUserMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new TargetUserMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new TargetUsersMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new MillisecondsTimeMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new GraphOriginMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new GraphHappeningEnumMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new GraphGenreEnumMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new CircleVisibilityMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new CircleMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new OrderedCirclesMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new BlockEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new AliasEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new MaskEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new PrivateEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new FollowingEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new FollowerEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new CircleEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new CircleMemberEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new CirclePriorityEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new IntimateEventMessageJsonDuplexinglizer());
		DEFAULT_DUPLEXINGLIZERS.add(new EventMessageJsonDuplexinglizer());
	}
	
	/**
	 * Static, so every GraphGsonConfigurer instance hands out and mutates this one object.
	 */
	private static final GsonConfigurer gsonConfigurer;
	
	/**
	 * Records only the last value passed to the setter. Nothing else in the class reads it.
	 */
	private boolean serializeNulls;
	
	private List<JsonDuplexinglizer<? extends Object>> duplexinglizers;
	
	/**
	 * Reads DEFAULT_DUPLEXINGLIZERS and must run only after that list is filled.
	 */
	private static void initDefaultDuplexinglizers() {
		for (JsonDuplexinglizer<? extends Object> lizer : DEFAULT_DUPLEXINGLIZERS) {
			gsonConfigurer.registerGsonDuplexinglizer(lizer.duplexingFor(), lizer);
		}
	}
	
	static {
		gsonConfigurer = new GsonConfigurer();
		initDefaultDuplexinglizers();
	}
	
	public GsonConfigurer configure() {
		return gsonConfigurer;
	}
	
	/**
	 * Passing true switches null serialization on in the shared configurer. Passing false only
	 * updates the field and leaves an earlier true in effect.
	 */
	public void setSerializeNulls(boolean serializeNulls) {
		this.serializeNulls = serializeNulls;
		if (this.serializeNulls){
			gsonConfigurer.serializeNulls();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setDuplexinglizers(List<JsonDuplexinglizer<? extends Object>> duplexinglizers) {
		// A null list is rejected with the given message before anything is registered. The cast
		// is unchecked, hence the suppression above.
		this.duplexinglizers = (List<JsonDuplexinglizer<? extends Object>>) GenericUtil.checkNotNull(duplexinglizers, "duplexinglizers must not be null");
		
		// Each supplied duplexinglizer is registered at once on the shared configurer, next to the
		// defaults, under its duplexingFor() type.
		for (JsonDuplexinglizer<? extends Object> duplexinglizer : this.duplexinglizers) {
			gsonConfigurer.registerGsonDuplexinglizer(duplexinglizer.duplexingFor(), duplexinglizer);
		}
	}

}
