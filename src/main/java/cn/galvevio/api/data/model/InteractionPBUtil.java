package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Interactions in protobuf form. Interaction: uid (1, int64), repeated action (2, message).
 * ActionRecomm, also the value of each column of the key-list store: to_uid (1, int64), link (2,
 * string), action_type (3, int32).
 */
public class InteractionPBUtil {

    private InteractionPBUtil() {
    }

    public static byte[] toPB(Interaction interaction) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            out.writeInt64(1, interaction.getUid());
            if (interaction.getRecommList() != null) {
                for (ActionRecomm action : interaction.getRecommList()) {
                    out.writeByteArray(2, toPB(action));
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] toPB(ActionRecomm action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (action.getTo_uid() != null) {
            out.writeInt64(1, action.getTo_uid());
        }
        if (action.getLink() != null) {
            out.writeString(2, action.getLink());
        }
        out.writeInt32(3, action.getAction_Type());
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Interaction parseFromPB(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Interaction interaction = new Interaction();
            List<ActionRecomm> actions = new ArrayList<ActionRecomm>();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == 8) {
                    interaction.setUid(in.readInt64());
                } else if (tag == 18) {
                    actions.add(parseAction(in.readByteArray()));
                } else {
                    in.skipField(tag);
                }
            }
            interaction.setRecommList(actions);
            return interaction;
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }

    /**
     * @return null for null or malformed bytes
     */
    public static ActionRecomm parseAcionFromPB(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return parseAction(bytes);
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }

    private static ActionRecomm parseAction(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        ActionRecomm action = new ActionRecomm();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            if (tag == 8) {
                action.setTo_uid(in.readInt64());
            } else if (tag == 18) {
                action.setLink(in.readString());
            } else if (tag == 24) {
                action.setAction_Type(in.readInt32());
            } else {
                in.skipField(tag);
            }
        }
        return action;
    }
}
