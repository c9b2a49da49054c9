/*
 * Relationship kinds, each with a fixed byte code from 0 to 5, plus CLOSE_NONE at -1. A static map
 * built from those codes lets fromByte turn a stored byte back into its constant.
 */
package cn.galvevio.api.data.model;

import java.util.HashMap;
import java.util.Map;

public enum Relationship {
    FOLLOW {
        @Override
        public final byte getRepresentingByteValue() {
            return 0;
        }
    },

    FEED_FILTER {
        @Override
        public final byte getRepresentingByteValue() {
            return 1;
        }
    },

    SECRETLY_FOLLOW {
        @Override
        public final byte getRepresentingByteValue() {
            return 2;
        }
    },
    CLOSE_INITIATE {
        @Override
        public final byte getRepresentingByteValue() {
            return 3;
        }
    },
    CLOSE_FOLLOW {
        @Override
        public final byte getRepresentingByteValue() {
            return 4;
        }
    },
    CLOSE_REVERSE_FOLLOW {
        @Override
        public final byte getRepresentingByteValue() {
            return 5;
        }
    },
    CLOSE_NONE {
        @Override
        public final byte getRepresentingByteValue() {
            return -1;
        }
    };

    /**
     * Filled once during enum initialization, after all constants exist. Codes must stay unique,
     * or a later constant would replace an earlier one in the map.
     */
    private static final Map<Byte, Relationship> byteToEnum;

    static {
        byteToEnum = new HashMap<Byte, Relationship>();
        for (Relationship rs : Relationship.values()) {
            byteToEnum.put(rs.getRepresentingByteValue(), rs);
        }
    }

    public abstract byte getRepresentingByteValue();

    /**
     * The byte argument is boxed to Byte to match the keys; an unmapped code such as 6 gives null.
     */
    public final static Relationship fromByte(byte symbol) {
        return byteToEnum.get(symbol);
    }

}
