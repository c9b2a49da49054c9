/*
 * Converts Recommended and its Bridge entries to and from protobuf bytes through ProtobufMessages.
 * Each bridge is its own message, embedded as length-delimited field 2 and parsed again with
 * readBridge when read.
 */
package cn.galvevio.api.data.model;

import java.io.IOException;

/**
 * Recommendations in protobuf form. Recommended: uid (1, int64), repeated bridge (2, message).
 * Bridge, also the value of each column of the key-list store: uid (1, int64).
 */
public class RecommendedPBUtil {

    private RecommendedPBUtil() {
    }

    public static byte[] toPB(Recommended recommended) {
        return ProtobufMessages.toBytes(out -> {
            out.writeInt64(1, recommended.getUid());
            if (recommended.getBridge() != null) {
                for (Recommended.Bridge bridge : recommended.getBridge()) {
                    // Bridges are written in list order, and readRecommended appends them back in
                    // that order.
                    out.writeByteArray(2, toPB(bridge));
                }
            }
        });
    }

    private static byte[] toPB(Recommended.Bridge bridge) {
        // The uid is always written, so even a uid of 0 gives a one-field message.
        return ProtobufMessages.toBytes(out -> out.writeInt64(1, bridge.getUid()));
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Recommended parseFromPB(byte[] bytes) {
        return ProtobufMessages.parse(bytes, RecommendedPBUtil::readRecommended);
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Recommended.Bridge parseBridgeFromPB(byte[] bytes) {
        return ProtobufMessages.parse(bytes, RecommendedPBUtil::readBridge);
    }

    private static Recommended readRecommended(byte[] bytes) throws IOException {
        Recommended recommended = new Recommended();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            switch (tag) {
            case 8:
                recommended.setUid(in.readInt64());
                return true;
            case 18:
                // Tag 18 is field 2, length-delimited; a malformed bridge throws IOException, so
                // parseFromPB returns null for the whole recommendation.
                recommended.getBridge().add(readBridge(in.readByteArray()));
                return true;
            default:
                return false;
            }
        });
        return recommended;
    }

    private static Recommended.Bridge readBridge(byte[] bytes) throws IOException {
        Recommended.Bridge bridge = new Recommended.Bridge();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            // Only tag 8, field 1 as a varint, is read and all other fields are skipped; if uid
            // appears twice, the last value is kept.
            if (tag != 8) {
                return false;
            }
            bridge.setUid(in.readInt64());
            return true;
        });
        return bridge;
    }
}
