/*
 * Round-trips every event kind through two converters from the context: one to and from message
 * strings, one to and from Gson JsonElements. Each conversion is tried with Event as the declared
 * type and with the event's own class. everyKindOfEvent builds one event of each kind from fixed
 * users, time and origins, taking ids from the context's generator. Each round trip is judged by
 * the events' equals. Two further tests check pieces of the written text and that the context's
 * Gson refuses messages without a known genre.
 */
package com.weibo.graph.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Circle;
import com.weibo.graph.model.OrderedCircles;
import com.weibo.graph.stream.events.Event;
import com.weibo.graph.stream.events.Events;
import com.weibo.graph.stream.events.local.EventIdsGenerateable;
import com.weibo.graph.stream.events.local.GraphHappeningEnum;
import com.weibo.graph.stream.events.local.GraphOrigin;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.stream.events.local.SourceUser;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.local.TargetUsers;
import com.weibo.graph.stream.events.local.UUIDLongEventId;
import com.weibo.graph.stream.events.local.WeiboInnerSocketAddress;
import com.weibo.graph.stream.events.unitevents.CirclePriorityEvent;
import com.weibo.graph.stream.events.unitevents.IntimateEvent;
import com.weibo.graph.stream.messages.EventJsonElementDuplexinglizer;
import com.weibo.graph.stream.messages.EventMessageDuplexinglizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Graph events written as JSON through the converters of the context and read back.
 */
public class EventMessagesTest extends GraphContextSupport {

    /**
     * The bean is fetched as the raw EventIdsGenerateable and assigned to a parameterized field,
     * hence the unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private final EventIdsGenerateable<UUIDLongEventId> ids = bean("eventIdsGenerator", EventIdsGenerateable.class);
    private final EventMessageDuplexinglizer messages = bean("eventMessageDuplexinglizer", EventMessageDuplexinglizer.class);
    private final EventJsonElementDuplexinglizer elements = bean("eventJsonElementDuplexinglizer", EventJsonElementDuplexinglizer.class);

    /**
     * Fixed users and time make every message identical from run to run except for the ids.
     */
    private final SourceUser source = SourceUser.source(1000000001L);
    private final TargetUser target = TargetUser.target(1000000002L);
    private final TargetUsers targets = TargetUsers.targets(new long[]{1000000003L, 1000000004L});
    private final MillisecondsTime time = MillisecondsTime.time(1400000000123L);
    /**
     * An origin with both addresses; the flush test expects them written as "prsat" and "cmfm", in
     * that order.
     */
    private final GraphOrigin origin = GraphOrigin.origin(7, 3,
            new WeiboInnerSocketAddress("127.0.0.1", 8080), new WeiboInnerSocketAddress("10.0.0.1", 9090));
    /**
     * An origin without addresses, so events whose origin fields are absent are round-tripped too.
     */
    private final GraphOrigin originWithoutRemote = GraphOrigin.origin(null);

    private List<Event> everyKindOfEvent() {
        // The circle carried by the circle-member and circle-priority events; its fields are set
        // so that equals can compare them after the round trip.
        final Circle circle = Circle.newBuilder().setId(42L).setProprietor(source.userId()).setName("friends")
                .setVisibility(Circle.Visibility.VISIBILE_TO_OTHERS).setCreateAt(time).build();
        final List<Event> events = new ArrayList<Event>();
        // Both values of the last flag are covered: false here and true for the multi-target
        // follow below.
        events.add(Events.addFollowingEvent(ids.nextEventId(), source, target, origin, time, false));
        // The one event built with the origin without addresses.
        events.add(Events.addFollowingEventWithNotice(ids.nextEventId(), source, target, originWithoutRemote, time));
        events.add(Events.addFollowingEvents(ids.nextEventId(), source, targets, origin, time, true));
        events.add(Events.removeFollowingEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeFollowingEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.addFollowerEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.addFollowerEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.removeFollowerEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeFollowerEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.addPrivateEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removePrivateEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removePrivateEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.addMaskEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.addMaskEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.removeMaskEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeMaskEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.addBlockEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeBlockEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeBlockEvents(ids.nextEventId(), source, targets, origin, time));
        events.add(Events.dubAliaseEvent(ids.nextEventId(), source, target, "old friend", origin, time));
        events.add(Events.resetAliaseEvent(ids.nextEventId(), source, target, origin, time));
        events.add(Events.removeCircleMemberEvent(ids.nextEventId(), source, target, origin, time, circle));
        events.add(Events.removeAnyPossibleCircleMemberEvents(ids.nextEventId(), source, target, origin, time));
        events.add(Events.flushCircleForUnsettledFollowingsEvent(ids.nextEventId(), source, origin, time));
        // the two kinds no factory makes
        events.add(CirclePriorityEvent.newBuilder().setId(ids.nextEventId()).setAction(GraphHappeningEnum.UPDATE)
                .setSource(source).setTarget(OrderedCircles.individual().order(3L).order(circle)).setOrigin(origin)
                .setTime(time).build());
        // Built directly through its builder like the circle-priority event, with UPDATE as its
        // action.
        events.add(IntimateEvent.newBuilder().setId(ids.nextEventId()).setAction(GraphHappeningEnum.UPDATE)
                .setSource(source).setTarget(target).setOrigin(origin).setTime(time).build());
        return events;
    }

    @Test
    public void everyKindOfEventIsReadBackEqualAsEventAndAsItsOwnClass() {
        for (Event event : everyKindOfEvent()) {
            final String asEvent = messages.serialize(event, Event.class);
            final String asItself = messages.serialize(event, event.getClass());
            // The text does not depend on the declared type, so a message written as Event reads
            // back as its own class and the other way round.
            assertEquals(asItself, asEvent);
            // The event's toString is the failure message, which names the kind that did not
            // round-trip.
            assertEquals(event.toString(), event, messages.deserialize(asEvent, Event.class));
            assertEquals(event.toString(), event, messages.deserialize(asItself, event.getClass()));

            // The JsonElement path must give the same equal event from one element under either
            // declared type.
            final JsonElement element = elements.serialize(event, Event.class);
            assertEquals(event, elements.deserialize(element, Event.class));
            assertEquals(event, elements.deserialize(element, event.getClass()));
        }
    }

    @Test
    public void theUngroupedCircleKeepsItsFixedFieldsAndPartsAreWrittenByTheirCodes() {
        // A fixed id of 5 instead of a generated one keeps this message's text fully predictable.
        final Event flush = Events.flushCircleForUnsettledFollowingsEvent(UUIDLongEventId.eventId(5L), source, origin, time);
        final String message = messages.serialize(flush, Event.class);
        // the action by its code, the circle's empty blurb kept, the origin by its short keys
        assertTrue(message, message.contains("\"action\":2"));
        assertTrue(message, message.contains("\"blurb\":\"\""));
        assertTrue(message, message.contains("\"prsat\":\"127.0.0.1:8080\",\"cmfm\":\"10.0.0.1:9090\""));
        // Even with the codes and short keys checked above, reading the message back gives an
        // event equal to the one written.
        assertEquals(flush, messages.deserialize(message, Event.class));
    }

    @Test
    public void aMessageWithoutAKnownGenreIsRefused() {
        // The Gson bean is used directly, so the refusal comes from its own handling of Event.
        final Gson gson = bean("graphGson", Gson.class);
        // Three refusals: one message has no genre at all, one has an unknown genre, and one names
        // a genre but carries only targets; each must raise JsonParseException.
        for (String message : new String[]{"{\"id\":1}", "{\"genre\":99,\"id\":1}", "{\"genre\":6,\"targets\":[1]}"}) {
            try {
                gson.fromJson(message, Event.class);
                fail(message);
            } catch (JsonParseException expected) {
            }
        }
    }
}
