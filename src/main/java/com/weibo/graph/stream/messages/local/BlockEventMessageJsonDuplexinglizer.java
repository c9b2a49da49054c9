package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.BlockEvent;

/**
 * Writes and reads a {@link BlockEvent}, with its position when set.
 */
public class BlockEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<BlockEvent> {

    public static final String POSITION = "position";

    public BlockEventMessageJsonDuplexinglizer() {
        super(BlockEvent.class);
    }

    @Override
    protected void serializeParts(BlockEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
        addPart(message, POSITION, src.position(), Integer.class, context);
    }

    @Override
    protected BlockEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        final BlockEvent.Builder builder = common(message, BlockEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context));
        final Integer position = part(message, POSITION, Integer.class, context);
        if (position != null) {
            builder.setPosition(position);
        }
        return builder.build();
    }
}
