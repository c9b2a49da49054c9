/*
 * Immutable record of one user's remark on another: source and target users, the remark text and a
 * millisecond time, where text and time may be absent. The static factories differ in which parts
 * they require, and aliasItem builds a bare source-target probe. Equality always compares the
 * users but compares text and time only when both sides have them, so hashCode uses the users
 * alone; toJSON writes the four values as a flat JSON object.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.stream.messages.local.GsonConfigurer;
import com.weibo.graph.util.Objects;
import com.weibo.graph.util.serialization.JSONable;

import java.io.Serializable;

import javax.annotation.Nullable;

public class Alias implements JSONable, Serializable {

    private static final long serialVersionUID = -7839490080663266933L;

    private final IdUser source;
    private final IdUser target;
    private final String alias;
    private final MillisecondsTime time;

    /**
     * Built with serializeNulls so that toJSON keeps the alias and time keys, as JSON null, when
     * those values are absent.
     */
    private final static Gson gson = new GsonConfigurer()
        .serializeNulls()
        .create();

    /**
     * 创建一个{@link Alias}实例
     *
     * @param source    备注发起者用户ID
     * @param target    被备注用户ID
     * @param alias     备注字符串
     * @param timestamp 时间戳（毫秒）
     * @deprecated 参考 {@link #aliasForWithTime(IdUser, IdUser, String, MillisecondsTime)}
     */
    @Deprecated
    public static Alias alias(long source, long target, String alias, long timestamp) {
        // Unlike the other factories this one does not check the alias text, so the text may be
        // null.
        return new Alias(new IdUser(source), new IdUser(target), alias, MillisecondsTime.time(timestamp));
    }

    /**
     * 创建一个{@link Alias}实例
     *
     * @param source 备注发起者用户
     * @param target 被备注用户
     * @param alias  备注字符串
     * @param time   时间戳（毫秒）
     * @throws NullPointerException
     */
    public static Alias aliasForWithTime(
            IdUser source, IdUser target, String alias, MillisecondsTime time) {
        return new Alias(
                checkNotNull(source, "source must not be null"),
                checkNotNull(target, "target must not be null"),
                checkNotNull(alias, "alias must not be null"),
                checkNotNull(time, "time must not be null"));
    }

    /**
     * 创建一个{@link Alias}实例
     *
     * @param source 备注发起者用户
     * @param target 被备注用户
     * @param alias  备注字符串
     * @throws NullPointerException
     */
    public static Alias aliasFor(IdUser source, IdUser target, String alias) {
        // Time stays null, so equals compares this alias with any other without looking at time.
        return new Alias(
                checkNotNull(source, "source must not be null"),
                checkNotNull(target, "target must not be null"),
                checkNotNull(alias, "alias must not be null"),
                null);
    }

    /**
     * Text and time are null, so the result equals every alias with the same source and target;
     * Aliases uses it to find entries by target.
     */
    public static Alias aliasItem(IdUser source, IdUser target) {
        return new Alias(
                checkNotNull(source, "source must not be null"),
                checkNotNull(target, "target must not be null"),
                null, null);
    }

    /**
     * Source and target are checked again here, so no factory can produce an alias without both
     * users.
     */
    private Alias(IdUser source,
                  IdUser target,
                  @Nullable String alias,
                  @Nullable MillisecondsTime time) {
        this.source = checkNotNull(source, "source must not be null");
        this.target = checkNotNull(target, "target must not be null");
        this.alias = alias;
        this.time = time;
    }

    public String alias() {
        return alias;
    }

    public IdUser source() {
        return source;
    }

    public IdUser target() {
        return target;
    }

    public MillisecondsTime time() {
        return time;
    }

    /**
     * 相等比较{@link #source},{@link #target}；{@link #alias},{@link #time}仅在双方都非空时参与比较
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof Alias) == false) {
            return false;
        }
        Alias that = Alias.class.cast(obj);
        // For example 1->2 "a" and 1->2 "b" differ, while 1->2 "a" and 1->2 with null text are
        // equal.
        boolean equals = this.source.equals(that.source) &&
                this.target.equals(that.target);
        if (alias != null && that.alias != null) {
            equals &= this.alias.equals(that.alias);
        }
        if (time != null && that.time != null) {
            equals &= this.time.equals(that.time);
        }
        return equals;
    }

    /**
     * 只使用{@link #source},{@link #target}，与{@link #equals(Object)}保持一致
     */
    @Override
    public int hashCode() {
        // Only the users feed the hash, because equals can skip text and time and equal objects
        // must hash alike.
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

    @Override
    public String toJSON() {
        // Yields an object such as {"source":1,"target":2,"alias":"a","time":null} when no time
        // was given.
        JsonObject o = new JsonObject();

        o.addProperty("source", source.userId());
        o.addProperty("target", target.userId());
        o.addProperty("alias", alias);
        o.addProperty("time", time != null?time.timestamp():null);

        return gson.toJson(o);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("source", source)
            .add("target", target)
            .add("alias", alias)
            .add("time", time)
            .toString();
    }
}
