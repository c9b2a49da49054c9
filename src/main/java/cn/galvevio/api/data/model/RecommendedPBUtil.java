package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Recommendations in protobuf form. Recommended: uid (1, int64), repeated bridge (2, message).
 * Bridge, also the value of each column of the key-list store: uid (1, int64), type (2, int32).
 */
public class RecommendedPBUtil {

    private RecommendedPBUtil() {
    }

    public static byte[] toPB(Recommended recommended) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            out.writeInt64(1, recommended.getUid());
            if (recommended.getBridge() != null) {
                for (Recommended.Bridge bridge : recommended.getBridge()) {
                    out.writeByteArray(2, toPB(bridge));
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] toPB(Recommended.Bridge bridge) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, bridge.getUid());
        out.writeInt32(2, bridge.getType());
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Recommended parseFromPB(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Recommended recommended = new Recommended();
            List<Recommended.Bridge> bridges = new ArrayList<Recommended.Bridge>();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == 8) {
                    recommended.setUid(in.readInt64());
                } else if (tag == 18) {
                    bridges.add(parseBridge(in.readByteArray()));
                } else {
                    in.skipField(tag);
                }
            }
            recommended.setBridge(bridges);
            return recommended;
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Recommended.Bridge parseBridgeFromPB(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return parseBridge(bytes);
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }

    private static Recommended.Bridge parseBridge(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        Recommended.Bridge bridge = new Recommended.Bridge();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            if (tag == 8) {
                bridge.setUid(in.readInt64());
            } else if (tag == 16) {
                bridge.setType(in.readInt32());
            } else {
                in.skipField(tag);
            }
        }
        return bridge;
    }
}
