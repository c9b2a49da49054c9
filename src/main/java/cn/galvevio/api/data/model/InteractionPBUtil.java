/*
 * Converts an Interaction and its ActionRecomm entries to and from protobuf bytes through
 * ProtobufMessages. Each action is its own message, embedded as length-delimited field 2, so
 * reading parses the outer fields and then calls readAction again on each embedded byte array.
 */
package cn.galvevio.api.data.model;

import java.io.IOException;

/**
 * Interactions in protobuf form. Interaction: uid (1, int64), repeated action (2, message).
 * ActionRecomm, also the value of each column of the key-list store: to_uid (1, int64), link (2,
 * string), action_type (3, int32).
 */
public class InteractionPBUtil {

    private InteractionPBUtil() {
    }

    public static byte[] toPB(Interaction interaction) {
        return ProtobufMessages.toBytes(out -> {
            out.writeInt64(1, interaction.getUid());
            if (interaction.getRecommList() != null) {
                for (ActionRecomm action : interaction.getRecommList()) {
                    // Actions are written in list order, and readInteraction appends them back in
                    // that same order.
                    out.writeByteArray(2, toPB(action));
                }
            }
        });
    }

    private static byte[] toPB(ActionRecomm action) {
        return ProtobufMessages.toBytes(out -> {
            // A null to_uid or link is left out of the message, while action_type is always
            // written, even when it is 0.
            if (action.getTo_uid() != null) {
                out.writeInt64(1, action.getTo_uid());
            }
            if (action.getLink() != null) {
                out.writeString(2, action.getLink());
            }
            out.writeInt32(3, action.getAction_Type());
        });
    }

    /**
     * @return null for null or malformed bytes
     */
    public static Interaction parseFromPB(byte[] bytes) {
        return ProtobufMessages.parse(bytes, InteractionPBUtil::readInteraction);
    }

    /**
     * @return null for null or malformed bytes
     */
    public static ActionRecomm parseAcionFromPB(byte[] bytes) {
        return ProtobufMessages.parse(bytes, InteractionPBUtil::readAction);
    }

    private static Interaction readInteraction(byte[] bytes) throws IOException {
        Interaction interaction = new Interaction();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            switch (tag) {
            // Tag 8 is field 1 as a varint (1 << 3 | 0); if uid appears twice, the last value read
            // is kept.
            case 8:
                interaction.setUid(in.readInt64());
                return true;
            // Tag 18 is field 2, length-delimited (2 << 3 | 2); a malformed nested action throws
            // IOException up through readFields, so parseFromPB returns null rather than a partial
            // interaction.
            case 18:
                interaction.getRecommList().add(readAction(in.readByteArray()));
                return true;
            default:
                return false;
            }
        });
        return interaction;
    }

    private static ActionRecomm readAction(byte[] bytes) throws IOException {
        ActionRecomm action = new ActionRecomm();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            switch (tag) {
            case 8:
                action.setTo_uid(in.readInt64());
                return true;
            case 18:
                action.setLink(in.readString());
                return true;
            // Tag 24 is field 3 as a varint.
            case 24:
                action.setAction_Type(in.readInt32());
                return true;
            default:
                return false;
            }
        });
        return action;
    }
}
