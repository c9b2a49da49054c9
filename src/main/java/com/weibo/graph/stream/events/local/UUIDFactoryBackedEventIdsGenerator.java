/*
 * Produces event ids by drawing the next long from a UuidFactory that must be supplied at
 * construction. Each call takes one value and wraps it as a UUIDLongEventId.
 */
package com.weibo.graph.stream.events.local;

import cn.galvevio.api.commons.util.UuidFactory;

import com.weibo.graph.util.GenericUtil;

/**
 * ID生成器;
 */
public class UUIDFactoryBackedEventIdsGenerator implements EventIdsGenerateable<UUIDLongEventId>{

	final private UuidFactory backedUUIDFactory;
	
	public UUIDFactoryBackedEventIdsGenerator(UuidFactory backedUUIDFactory) {
		this.backedUUIDFactory =GenericUtil.checkNotNull(backedUUIDFactory,"backedUUIDFactory must not be null");
	}
	
	@Override
	public UUIDLongEventId nextEventId() {
		// Each call consumes one value from the shared factory.
		final long uuid =backedUUIDFactory.nextId();
		return UUIDLongEventId.eventId(uuid);
	}

}
