/*
 * Builds graph-change events for an event stream. Each static method creates a fresh builder for
 * one event type, stamps it with a fixed action (INSERT, DELETE or UPDATE), and copies in the
 * caller's event id, source user, target or targets, origin and millisecond time before calling
 * build. Methods that take a single TargetUser return types from the unitevents package, and
 * methods that take a TargetUsers value return types from the polymerevents package, so one poly
 * event carries a whole batch under one id and one timestamp. Arguments are passed through Guava's
 * checkNotNull as they are used, so a null fails at once with a NullPointerException whose message
 * names the argument. No state is kept between calls, and the helpers at the end classify an
 * existing event by its runtime type.
 */
package com.weibo.graph.stream.events;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Circle;
import com.weibo.graph.model.CircleForUnsettledFollowing;
import com.weibo.graph.stream.events.local.GraphHappeningEnum;
import com.weibo.graph.stream.events.local.GraphOrigin;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.stream.events.local.SourceUser;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.local.TargetUsers;
import com.weibo.graph.stream.events.local.UUIDLongEventId;
import com.weibo.graph.stream.events.polymerevents.BlockPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowerPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowingPolyEvent;
import com.weibo.graph.stream.events.polymerevents.MaskPolyEvent;
import com.weibo.graph.stream.events.polymerevents.PrivatePolyEvent;
import com.weibo.graph.stream.events.unitevents.AliasEvent;
import com.weibo.graph.stream.events.unitevents.BlockEvent;
import com.weibo.graph.stream.events.unitevents.CircleEvent;
import com.weibo.graph.stream.events.unitevents.CircleMemberEvent;
import com.weibo.graph.stream.events.unitevents.FollowerEvent;
import com.weibo.graph.stream.events.unitevents.FollowingEvent;
import com.weibo.graph.stream.events.unitevents.MaskEvent;
import com.weibo.graph.stream.events.unitevents.PrivateEvent;

/**
 * A factory of events
 *
 */
public final class Events {

    ////////////////////////////////////////////////////////////////////
    // concrete event factory
    public static FollowingEvent addFollowingEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                   GraphOrigin graphOrigin, MillisecondsTime timestamp, Boolean needNotice) {
        // Inserts one following edge. Unlike most factories here, it takes the noticing flag from
        // the caller, and that flag must be non-null.
        FollowingEvent.Builder builder = FollowingEvent.newBuilder();
        // The chain runs left to right, so arguments are checked in the order id, source, target,
        // origin, time, needNotice. The first null throws, and the partly filled local builder is
        // discarded without being built.
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setNoticing(checkNotNull(needNotice, "needNotice must not be null"))
                .build();
    }

    /**
     * Gives the same fields as addFollowingEvent with needNotice fixed to Boolean.TRUE. For
     * example, addFollowingEventWithNotice(id, s, t, o, ts) matches addFollowingEvent(id, s, t, o,
     * ts, true), but the caller cannot turn noticing off.
     */
    public static FollowingEvent addFollowingEventWithNotice(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                             GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowingEvent.Builder builder = FollowingEvent.newBuilder();
        // The null-check order is id, source, target, origin, time. No flag is checked because
        // noticing is a constant here.
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setNoticing(Boolean.TRUE)
                .build();
    }

    /**
     * Batch form of the following insert. One source and the whole TargetUsers value go into a
     * single FollowingPolyEvent through setTargets, so every target in the batch shares the same
     * event id, origin and timestamp.
     */
    public static FollowingPolyEvent addFollowingEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                        GraphOrigin graphOrigin, MillisecondsTime timestamp, Boolean needNotice) {
        FollowingPolyEvent.Builder builder = FollowingPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setNoticing(needNotice)
                .build();
    }

    /**
     * DELETE counterpart of addFollowingEvent. It takes no noticing parameter and never calls
     * setNoticing, so a removal makes no noticing choice of its own.
     */
    public static FollowingEvent removeFollowingEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                      GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowingEvent.Builder builder = FollowingEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Removes following edges from one source to every member of targetUsers, carried as one
     * FollowingPolyEvent with action DELETE. Like the single removal, it sets no noticing flag.
     */
    public static FollowingPolyEvent removeFollowingEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                           GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowingPolyEvent.Builder builder = FollowingPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * The follower factories match the following ones in shape but build FollowerEvent types and
     * have no noticing parameter at all. This insert sets the same six fields as
     * removeFollowerEvent and differs only in the INSERT action.
     */
    public static FollowerEvent addFollowerEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                 GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowerEvent.Builder builder = FollowerEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch follower insert. Apart from the builder and return type, it differs from
     * addFollowerEvent only in using setTargets with a TargetUsers value instead of setTarget.
     */
    public static FollowerPolyEvent addFollowerEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                      GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowerPolyEvent.Builder builder = FollowerPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Single follower removal. The arguments are checked in the same order as the insert: id,
     * source, target, origin, time.
     */
    public static FollowerEvent removeFollowerEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                    GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowerEvent.Builder builder = FollowerEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch follower removal. The whole TargetUsers value becomes the targets of one
     * FollowerPolyEvent with action DELETE.
     */
    public static FollowerPolyEvent removeFollowerEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                         GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        FollowerPolyEvent.Builder builder = FollowerPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Private-relation insert for a single target. This class has no batch insert for private
     * relations, only the batch removal further down.
     */
    public static PrivateEvent addPrivateEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                               GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        PrivateEvent.Builder builder = PrivateEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Removes one private relation. It is built exactly like addPrivateEvent except for the DELETE
     * action.
     */
    public static PrivateEvent removePrivateEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                  GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        PrivateEvent.Builder builder = PrivateEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch private-relation removal. One source and a TargetUsers value become a single
     * PrivatePolyEvent.
     */
    public static PrivatePolyEvent removePrivateEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                       GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        PrivatePolyEvent.Builder builder = PrivatePolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Mask insert for a single target. The mask factories come in both single and batch forms, for
     * both insert and removal.
     */
    public static MaskEvent addMaskEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                         GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        MaskEvent.Builder builder = MaskEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch mask insert. Every member of targetUsers is covered by one MaskPolyEvent with one id
     * and one timestamp.
     */
    public static MaskPolyEvent addMaskEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                              GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        MaskPolyEvent.Builder builder = MaskPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Single mask removal. It mirrors addMaskEvent with action DELETE.
     */
    public static MaskEvent removeMaskEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                            GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        MaskEvent.Builder builder = MaskEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch mask removal. It is built like addMaskEvents with the action switched to DELETE.
     */
    public static MaskPolyEvent removeMaskEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                 GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        MaskPolyEvent.Builder builder = MaskPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Block insert is the only factory in this class that calls setPosition. It always passes 0,
     * so callers cannot choose a position through this method.
     */
    public static BlockEvent addBlockEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                           GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        BlockEvent.Builder builder = BlockEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.INSERT)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setPosition(0)
                .build();
    }

    /**
     * Block removal does not call setPosition, so unlike addBlockEvent it gives no explicit
     * position.
     */
    public static BlockEvent removeBlockEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                              GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        BlockEvent.Builder builder = BlockEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Batch block removal. There is no batch block insert in this class, so a batch of blocks can
     * only be removed in one event, not added.
     */
    public static BlockPolyEvent removeBlockEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUsers targetUsers,
                                                   GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        BlockPolyEvent.Builder builder = BlockPolyEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTargets(checkNotNull(targetUsers, "targetUsers must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * The only factory here that uses the UPDATE action. Besides the usual fields, it builds an
     * Alias payload from the unwrapped source and target objects, the alias text and the raw
     * millisecond value. The alias record therefore carries the same time as the event.
     */
    public static AliasEvent dubAliaseEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                            String alias, GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        AliasEvent.Builder builder = AliasEvent.newBuilder();
        // Within setAlias, sourceUser.object(), targetUser.object() and timestamp.timestamp() run
        // only after the earlier setters' checkNotNull calls have passed, so those dereferences
        // never meet a null. The alias text is checked last, after both object() calls. An empty
        // alias string is not null, so it passes the check.
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.UPDATE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setAlias(Alias.alias(sourceUser.object(), targetUser.object(), checkNotNull(alias, "alias must not be null"), timestamp.timestamp()))
                .build();
    }

    /**
     * Resetting an alias is an AliasEvent with action DELETE. It never calls setAlias, so the
     * event carries only the source and target pair with no alias text or payload.
     */
    public static AliasEvent resetAliaseEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                              GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        AliasEvent.Builder builder = AliasEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Removes one circle membership tied to a specific circle. The circle is checked last, after
     * time, and must be non-null.
     */
    public static CircleMemberEvent removeCircleMemberEvent(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                            GraphOrigin graphOrigin, MillisecondsTime timestamp, Circle circle) {
        CircleMemberEvent.Builder builder = CircleMemberEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .setCircle(checkNotNull(circle, "circle must not be null"))
                .build();
    }

    /**
     * Built exactly like removeCircleMemberEvent except that setCircle is never called, so the
     * event names no circle. Despite the plural name, it returns a single CircleMemberEvent for
     * one source and target pair.
     */
    public static CircleMemberEvent removeAnyPossibleCircleMemberEvents(UUIDLongEventId eventId, SourceUser sourceUser, TargetUser targetUser,
                                                                        GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        CircleMemberEvent.Builder builder = CircleMemberEvent.newBuilder();
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(checkNotNull(targetUser, "targetUser must not be null"))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    /**
     * Takes no target parameter. The target is derived from the source itself through
     * CircleForUnsettledFollowing.circle applied to the source's object, and the action is DELETE.
     */
    public static CircleEvent flushCircleForUnsettledFollowingsEvent(UUIDLongEventId eventId, SourceUser sourceUser,
                                                                     GraphOrigin graphOrigin, MillisecondsTime timestamp) {
        CircleEvent.Builder builder = CircleEvent.newBuilder();
        // setSource runs before setTarget in the chain. A null sourceUser therefore fails its
        // checkNotNull with a named message before sourceUser.object() is ever reached.
        return builder
                .setId(checkNotNull(eventId, "eventId must not be null"))
                .setAction(GraphHappeningEnum.DELETE)
                .setSource(checkNotNull(sourceUser, "sourceUser must not be null"))
                .setTarget(CircleForUnsettledFollowing.circle(sourceUser.object()))
                .setOrigin(checkNotNull(graphOrigin, "origin must not be null"))
                .setTime(checkNotNull(timestamp, "timestamp must not be null"))
                .build();
    }

    ///////////////////////////////////////////////////////////////////
    // utils
    public static boolean isUnitEvent(Event event) {
        // A null event throws NullPointerException here instead of giving false, which a plain
        // instanceof test would return for null.
        return checkNotNull(event, "event must not be null") instanceof UnitEvent;
    }

    /**
     * Uses the same null rule as isUnitEvent. The answer comes only from the runtime type of the
     * event, not from its action or fields.
     */
    public static boolean isPolymerEvent(Event event) {
        return checkNotNull(event, "event must not be null") instanceof PolymerEvent;
    }

    /**
     * Uses the same null rule as the other two helpers. The three helpers are separate instanceof
     * tests, so whether one event can satisfy more than one depends only on how its class relates
     * to UnitEvent, PolymerEvent and CartesianEvent.
     */
    public static boolean isCartesianEvent(Event event) {
        return checkNotNull(event, "event must not be null") instanceof CartesianEvent;
    }
}
