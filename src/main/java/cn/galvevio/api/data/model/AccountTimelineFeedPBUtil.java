/*
 * Turns a FeedAccountTimelineInfo into protobuf bytes and back, with ProtobufMessages doing the
 * encoding and framing.
 */
package cn.galvevio.api.data.model;

import java.io.IOException;

/**
 * FeedAccountTimelineInfo in protobuf form: max_id (1, int64), min_id (2, int64).
 */
public class AccountTimelineFeedPBUtil {

    private AccountTimelineFeedPBUtil() {
    }

    public static byte[] toPB(FeedAccountTimelineInfo info) {
        return ProtobufMessages.toBytes(out -> {
            out.writeInt64(1, info.getMaxId());
            out.writeInt64(2, info.getMinId());
        });
    }

    /**
     * @return null for null or malformed bytes
     */
    public static FeedAccountTimelineInfo parseFromPB(byte[] bytes) {
        return ProtobufMessages.parse(bytes, AccountTimelineFeedPBUtil::readInfo);
    }

    private static FeedAccountTimelineInfo readInfo(byte[] bytes) throws IOException {
        FeedAccountTimelineInfo info = new FeedAccountTimelineInfo();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            switch (tag) {
            // A protobuf tag is the field number times eight plus the wire type, so 8 is field 1
            // and 16 is field 2, both as varints.
            case 8:
                info.setMaxId(in.readInt64());
                return true;
            case 16:
                info.setMinId(in.readInt64());
                return true;
            // Any other tag sets nothing, and a field that is absent leaves its id at 0, the unset
            // value.
            default:
                return false;
            }
        });
        return info;
    }
}
