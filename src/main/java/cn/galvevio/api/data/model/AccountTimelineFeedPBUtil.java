package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * FeedAccountTimelineInfo in protobuf form: uid (1, int64), max_id (2, int64), min_id (3, int64),
 * growth (4, int32).
 */
public class AccountTimelineFeedPBUtil {

    private AccountTimelineFeedPBUtil() {
    }

    public static byte[] toPB(FeedAccountTimelineInfo info) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            out.writeInt64(1, info.getUid());
            out.writeInt64(2, info.getMaxId());
            out.writeInt64(3, info.getMinId());
            out.writeInt32(4, info.getGrowth());
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return null for null or malformed bytes
     */
    public static FeedAccountTimelineInfo parseFromPB(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            FeedAccountTimelineInfo info = new FeedAccountTimelineInfo();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == 8) {
                    info.setUid(in.readInt64());
                } else if (tag == 16) {
                    info.setMaxId(in.readInt64());
                } else if (tag == 24) {
                    info.setMinId(in.readInt64());
                } else if (tag == 32) {
                    info.setGrowth(in.readInt32());
                } else {
                    in.skipField(tag);
                }
            }
            return info;
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }
}
