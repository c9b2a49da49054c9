/*
 * Writes each suggested group name as repeated string field 1 and reads the names back in order
 * through ProtobufMessages.
 */
package cn.galvevio.api.data.model;

import java.io.IOException;

/**
 * UserSuggestionGroupNew in protobuf form: repeated group name (1, string).
 */
public class UserSuggestionGroupNewPBUtil {

    private UserSuggestionGroupNewPBUtil() {
    }

    public static byte[] tobytes(UserSuggestionGroupNew suggestion) {
        return ProtobufMessages.toBytes(out -> {
            // An empty group list gives zero bytes, which read back as a suggestion with no
            // groups.
            for (String group : suggestion.getGroups()) {
                out.writeString(1, group);
            }
        });
    }

    /**
     * @return null for null or malformed bytes
     */
    public static UserSuggestionGroupNew parseFromBytes(byte[] bytes) {
        return ProtobufMessages.parse(bytes, UserSuggestionGroupNewPBUtil::readSuggestion);
    }

    private static UserSuggestionGroupNew readSuggestion(byte[] bytes) throws IOException {
        UserSuggestionGroupNew suggestion = new UserSuggestionGroupNew();
        ProtobufMessages.readFields(bytes, (tag, in) -> {
            // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2); other fields are
            // skipped.
            if (tag != 10) {
                return false;
            }
            suggestion.getGroups().add(in.readString());
            return true;
        });
        return suggestion;
    }
}
