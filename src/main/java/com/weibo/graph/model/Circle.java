/*
 * Immutable description of a circle of users owned by a proprietor, with name, visibility, blurb,
 * cover and creation time, any of which may be null. Instances come from the nested Builder, which
 * validates each value as it is set, or from the protected constructor, which checks nothing and
 * serves subclasses. Visibility converts to and from a one-byte code, and CircleFields gives each
 * field a short key name. As a Target it presents itself as its own object and as individual.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.Target;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.Objects;

public class Circle implements Target {

    /**
     * All fields are boxed and may be null, since build() does not require any setter to have been
     * called.
     */
    private final Long id;
    private final Long proprietor;
    private final String name;
    private final Visibility visibility;
    private final String blurb;
    private final Long cover;
    private final Long createAt;

    /**
     * Codes are not in declaration order (the second constant has code 0x02), so persist
     * visibility() rather than ordinal().
     */
    public enum Visibility {
        VISIBILE_TO_ONLY_MYSELF((byte)0x00){},
        VISIBILE_TO_CONNECTED((byte)0x02){},
        VISIBILE_TO_OTHERS((byte)0x01){};

        private final byte visibility;
        Visibility(byte visibility) {
            this.visibility = visibility;
        }

        public byte visibility() {
            return visibility;
        }

        /**
         * Maps a stored byte back to its constant; any code other than 0x00, 0x01 or 0x02 returns
         * null rather than throwing, so callers must handle null.
         */
        public static Visibility valueOf(byte visibility) {
            switch (visibility) {
                case 0x00:
                    return VISIBILE_TO_ONLY_MYSELF;
                case 0x01:
                    return VISIBILE_TO_OTHERS;
                case 0x02:
                    return VISIBILE_TO_CONNECTED;
                default:
                    return null;
            }
        }
    }

    /**
     * Each constant returns its own fixed key string, distinct from the enum name; for instance ID
     * gives "id" and VISIBILITY gives "vsb".
     */
    public enum CircleFields {
        ID {
            @Override
            public String fieldName() { return ID_FIELD_NAME; }
        },
        PROPRIETOR {
            @Override public String fieldName() { return PROPRIETOR_FIELD_NAME; }
        },
        NAME {
            @Override public String fieldName() { return NAME_FIELD_NAME; }
        },
        VISIBILITY {
            @Override public String fieldName() { return VISIBILITY_FIELD_NAME; }
        },
        BLURB {
            @Override public String fieldName() { return BLURB_FIELD_NAME; }
        },
        COVER {
            @Override public String fieldName() { return COVER_FIELD_NAME; }
        },
        CREATEAT {
            @Override public String fieldName() { return CREATEAT_FIELD_NAME; }
        };

        private static final String ID_FIELD_NAME = "id";
        private static final String PROPRIETOR_FIELD_NAME = "prpretr";
        private static final String NAME_FIELD_NAME = "name";
        private static final String VISIBILITY_FIELD_NAME = "vsb";
        private static final String BLURB_FIELD_NAME = "blurb";
        private static final String COVER_FIELD_NAME = "covr";
        private static final String CREATEAT_FIELD_NAME = "ctime";

        public abstract String fieldName();
    }

    /**
     * Mutable and reusable: values stay until they are overwritten or clear() resets them all to
     * null.
     */
    public static final class Builder {
        private Long id_;
        private Long proprietor_;
        private String name_;
        private Circle.Visibility visibility_;
        private String blurb_;
        private Long cover_;
        private Long createAt_;

        /**
         * Private, so builders are obtained through Circle.newBuilder().
         */
        private static Builder create() {
            return new Builder();
        }

        /**
         * Copies the current values into a new Circle; later setter calls do not affect circles
         * already built.
         */
        public Circle build() {
            return new Circle(this);
        }

        public Builder clear() {
            id_ = null;
            proprietor_ = null;
            name_ = null;
            visibility_ = null;
            blurb_ = null;
            cover_ = null;
            createAt_ = null;
            return this;
        }

        public Builder setId(Long id) {
            // Null throws NullPointerException and a negative id throws IllegalArgumentException,
            // e.g. setId(-1L).
            id_ = checkNotNull(id, "id must not be null");
            checkArgument(id_ >= 0, "id must be >= 0L");
            return this;
        }

        public Builder setId(long id) {
            id_ = id;
            checkArgument(id_ >= 0, "id must be >= 0L");
            return this;
        }

        public Builder setProprietor(Long proprietor) {
            // Null is accepted and clears the proprietor; a non-null value must be zero or more.
            if (proprietor != null) {
                proprietor_ = proprietor;
                checkArgument(proprietor_ >= 0, "proprietor must be >= 0L");
            } else {
                proprietor_ = proprietor;
            }
            return this;
        }

        public Builder setProprietor(long proprietor) {
            proprietor_ = proprietor;
            checkArgument(proprietor_ >= 0, "proprietor must be >= 0L");
            return this;
        }

        public Builder setProprietor(IdUser proprietor) {
            // Takes the id from userId(); the IdUser must not be null, and no range check is
            // applied to its id.
            proprietor_ = checkNotNull(proprietor, "proprietor must not be null").userId();
            return this;
        }

        public Builder setName(String name) {
            // Null clears the name, but an empty string is rejected with IllegalArgumentException.
            if (name != null) {
                name_ = name;
                checkArgument(!name_.isEmpty(), "name must not be empty");
            } else {
                name_ = name;
            }
            return this;
        }

        public Builder setVisibility(Circle.Visibility visibility) {
            // No check: null leaves visibility unset.
            visibility_ = visibility;
            return this;
        }

        public Builder setBlurb(String blurb) {
            // Same rule as setName: null allowed, empty rejected.
            if (blurb != null) {
                blurb_ = blurb;
                checkArgument(!blurb_.isEmpty(), "blurb must not be empty");
            } else {
                blurb_ = blurb;
            }
            return this;
        }

        public Builder setCover(Long cover) {
            // Null clears the cover; otherwise the value must be zero or more.
            if (cover != null) {
                cover_ = cover;
                checkArgument(cover_ >= 0, "cover must be >= 0L");
            } else {
                cover_ = cover;
            }
            return this;
        }

        public Builder setCover(long cover) {
            checkArgument(cover >= 0, "cover must be >= 0L");
            cover_ = cover;
            return this;
        }

        public Builder setCreateAt(MillisecondsTime createAt) {
            // Stores the timestamp of the given time; null is rejected and the timestamp itself is
            // not range-checked.
            createAt_ = checkNotNull(createAt, "createAt must not be null").timestamp();
            return this;
        }

        public Builder setCreateAt(Long createAt) {
            // Null clears the time; a non-null value must be zero or more.
            if (createAt != null) {
                createAt_ = createAt;
                checkArgument(createAt_ >= 0, "createAt must be >= 0L");
            } else {
                createAt_ = null;
            }
            return this;
        }

        public Builder setCreateAt(long createAt) {
            checkArgument(createAt >= 0, "createAt must be >= 0L");
            createAt_ = createAt;
            return this;
        }
    }

    public static final Builder newBuilder() {
        return Builder.create();
    }

    private Circle(Builder builder) {
        id = builder.id_;
        proprietor = builder.proprietor_;
        name = builder.name_;
        visibility = builder.visibility_;
        blurb = builder.blurb_;
        cover = builder.cover_;
        createAt = builder.createAt_;
    }

    /**
     * Assigns the values as given with no validation, so subclasses decide what is allowed.
     */
    protected Circle(Long id,
                     Long proprietor,
                     String name,
                     Visibility visibility,
                     String blurb,
                     Long cover,
                     Long createAt) {
        this.id = id;
        this.proprietor = proprietor;
        this.name = name;
        this.visibility = visibility;
        this.blurb = blurb;
        this.cover = cover;
        this.createAt = createAt;
    }

    public Long id() {
        return id;
    }

    public Long proprietor() {
        return proprietor;
    }

    public String name() {
        return name;
    }

    public Visibility visibility() {
        return visibility;
    }

    public String blurb() {
        return blurb;
    }

    public Long cover() {
        return cover;
    }

    public Long createAt() {
        return createAt;
    }

    @Override
    public String toString() {
        // Uses the accessors rather than the fields, so values overridden by a subclass are what
        // gets printed.
        return Objects.toStringHelper(this)
            .add("id", id())
            .add("proprietor", proprietor())
            .add("name", name())
            .add("visibility", visibility())
            .add("blurb", blurb())
            .add("cover", cover())
            .add("createAt", createAt())
            .toString();
    }

    @Override
    public Circle object() {
        return this;
    }

    @Override
    public boolean isIndividual() {
        return true;
    }
}
