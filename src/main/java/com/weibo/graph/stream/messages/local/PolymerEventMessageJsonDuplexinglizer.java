/*
 * Writes and reads every event on many targets with one class. Writing adds the targets array to
 * the common parts, plus the noticing flag for a following event only. Reading takes the genre
 * first and picks the matching builder. The genre switch covers the five genres whose
 * GraphGenreEnum constant names an event on many targets.
 */
package com.weibo.graph.stream.messages.local;

import static com.weibo.graph.stream.messages.local.FollowingEventMessageJsonDuplexinglizer.NOTICING;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUsers;
import com.weibo.graph.stream.events.polymerevents.BlockPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowerPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowingPolyEvent;
import com.weibo.graph.stream.events.polymerevents.GraphPolymerEvent;
import com.weibo.graph.stream.events.polymerevents.MaskPolyEvent;
import com.weibo.graph.stream.events.polymerevents.PrivatePolyEvent;

/**
 * Writes and reads the events on many targets; their classes name it in their
 * {@link com.google.gson.annotations.JsonAdapter} annotation, so it needs no registration. The
 * genre tells which class to read back.
 */
public class PolymerEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<GraphPolymerEvent> {

    public PolymerEventMessageJsonDuplexinglizer() {
        super(GraphPolymerEvent.class);
    }

    @Override
    protected void serializeParts(GraphPolymerEvent src, JsonObject message, JsonSerializationContext context) {
        // addPart skips a null, so an event without targets gives a message without the targets
        // key.
        addPart(message, TARGETS, src.targets(), TargetUsers.class, context);
        if (src instanceof FollowingPolyEvent) {
            addPart(message, NOTICING, ((FollowingPolyEvent) src).noticing(), Boolean.class, context);
        }
    }

    @Override
    protected GraphPolymerEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        // When the genre key is missing, part returns null and the switch throws
        // NullPointerException, which the base deserialize turns into a JsonParseException naming
        // the message.
        final GraphGenreEnum genre = part(message, GENRE, GraphGenreEnum.class, context);
        final TargetUsers targets = part(message, TARGETS, TargetUsers.class, context);
        switch (genre) {
            case FOLLOWING:
                // The targets read above are null when their key is absent; the noticing flag is
                // read only for this genre, matching what serializeParts writes.
                return common(message, FollowingPolyEvent.newBuilder(), context).setTargets(targets)
                    .setNoticing(part(message, NOTICING, Boolean.class, context)).build();
            case FOLLOWER:
                return common(message, FollowerPolyEvent.newBuilder(), context).setTargets(targets).build();
            case PRIVATE:
                return common(message, PrivatePolyEvent.newBuilder(), context).setTargets(targets).build();
            case MASK:
                return common(message, MaskPolyEvent.newBuilder(), context).setTargets(targets).build();
            case BLOCK:
                return common(message, BlockPolyEvent.newBuilder(), context).setTargets(targets).build();
            // ALIAS, CIRCLE, CIRCLE_MEMBER, CIRCLE_PRIORITY and INTIMATE land here, since none of
            // them has an event on many targets.
            default:
                throw new JsonParseException("no event of genre " + genre + " has many targets");
        }
    }
}
