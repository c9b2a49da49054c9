/*
 * Converts a BlockEvent to and from JSON in the unit-event format plus an optional integer under
 * "position". Writing adds the position after the base parts only when it is non-null; reading
 * sets it only when the key holds a value.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.BlockEvent;

/**
 * Writes and reads a {@link BlockEvent}, with its position when set.
 */
public class BlockEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<BlockEvent, TargetUser, BlockEvent.Builder> {

    public static final String POSITION = "position";

    public BlockEventMessageJsonDuplexinglizer() {
        super(BlockEvent.class, TargetUser.class);
    }

    @Override
    protected BlockEvent.Builder newBuilder() {
        return BlockEvent.newBuilder();
    }

    @Override
    protected void serializeParts(BlockEvent src, JsonObject message, JsonSerializationContext context) {
        super.serializeParts(src, message, context);
        // addPart drops a null position, so no position key appears in the message.
        addPart(message, POSITION, src.position(), Integer.class, context);
    }

    @Override
    protected BlockEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        final BlockEvent.Builder builder = builder(message, context);
        final Integer position = part(message, POSITION, Integer.class, context);
        // The setter is skipped for an absent or JSON-null position, leaving the builder's own
        // value in place instead of handing it null.
        if (position != null) {
            builder.setPosition(position);
        }
        return builder.build();
    }
}
