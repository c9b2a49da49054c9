/*
 * Builds a log record from a required module, behaviour and hallmark plus optional details, and
 * renders it as one line of bracketed fields joined by arrows. A Builder collects the values, and
 * build passes the Builder itself to the private constructor, which takes over its references.
 */
package cn.galvevio.api.util;

import com.weibo.graph.util.GenericUtil;

import java.util.LinkedList;
import java.util.List;

public class FriendshipStatLogItem {

    private static final String baseFormater = "[%s]=>[%s]=>[%s]";

    private static final String extFormater = "=>[%s]";

    private final FriendshipStatLogUtil.FriendshipStatModule module;

    private final Object behaviour;

    private final FriendshipStatLogUtil.FriendshipHallMark hallMark;

    private final List<Object> details;

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<FriendshipStatLogItem> {

        private final FriendshipStatLogUtil.FriendshipStatModule module;

        private final Object behaviour;

        private final FriendshipStatLogUtil.FriendshipHallMark hallMark;

        /**
         * Stays null until the first detail call, so an item built without details prints only the
         * base part.
         */
        private List<Object> details;

        public Builder(FriendshipStatLogUtil.FriendshipStatModule module, Object behaviour, FriendshipStatLogUtil.FriendshipHallMark hallMark) {
            // These three values are checked here, when the builder is created, so a missing one
            // fails before any detail is added.
            this.module = GenericUtil.checkNotNull(module, "module must not be null");
            this.behaviour = GenericUtil.checkNotNull(behaviour, "behaviour must not be null");
            this.hallMark = GenericUtil.checkNotNull(hallMark, "hallMark must not be null");
        }

        public Builder detail(Object detail) {
            GenericUtil.checkNotNull(detail, "detail must not be null");
            if (this.details == null) {
                this.details = new LinkedList<>();
            }
            this.details.add(detail);
            return this;
        }

        @Override
        public FriendshipStatLogItem build() {
            return new FriendshipStatLogItem(this);
        }

    }

    private FriendshipStatLogItem(Builder builder) {
        this.module = GenericUtil.checkNotNull(builder.module);
        this.behaviour = GenericUtil.checkNotNull(builder.behaviour);
        this.hallMark = GenericUtil.checkNotNull(builder.hallMark);
        // The item keeps the builder's own list rather than a copy, so details added to the same
        // builder after build also appear in items already built from it.
        this.details = builder.details;
    }

    @Override
    public String toString() {
        // For example, module M, behaviour follow, hallmark H and details 1 and x render as
        // [M]=>[follow]=>[H]=>[1]=>[x]; null details are skipped.
        String base = String.format(baseFormater, this.module, this.behaviour, this.hallMark);
        StringBuilder extBuilder = null;
        if (null != this.details) {
            extBuilder = new StringBuilder();
            for (Object detail : this.details) {
                if (null != detail) {
                    extBuilder.append(String.format(extFormater, detail));
                }
            }
        }

        // The capacity is the exact combined length, so appending the base part and the details
        // never has to grow the buffer.
        StringBuilder record = new StringBuilder((base.length() + (null != extBuilder ? extBuilder.length() : 0)));
        record.append(base);
        return null != extBuilder ? record.append(extBuilder).toString() : record.toString();
    }

}
