package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * UserSuggestionGroupNew in protobuf form: uid (1, int64), repeated group (2, message); a group:
 * name (1, string), repeated member uid (2, int64).
 */
public class UserSuggestionGroupNewPBUtil {

    private UserSuggestionGroupNewPBUtil() {
    }

    public static byte[] tobytes(UserSuggestionGroupNew suggestion) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            out.writeInt64(1, suggestion.getUid());
            if (suggestion.getGroups() != null) {
                for (UserSuggestionGroupNew.SuggestionGroup group : suggestion.getGroups()) {
                    out.writeByteArray(2, tobytes(group));
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] tobytes(UserSuggestionGroupNew.SuggestionGroup group) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (group.getName() != null) {
            out.writeString(1, group.getName());
        }
        if (group.getMemberUids() != null) {
            for (Long uid : group.getMemberUids()) {
                out.writeInt64(2, uid);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * @return null for null or malformed bytes
     */
    public static UserSuggestionGroupNew parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            UserSuggestionGroupNew suggestion = new UserSuggestionGroupNew();
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == 8) {
                    suggestion.setUid(in.readInt64());
                } else if (tag == 18) {
                    suggestion.getGroups().add(parseGroup(in.readByteArray()));
                } else {
                    in.skipField(tag);
                }
            }
            return suggestion;
        } catch (IOException e) {
            ApiLogger.warn("unexpected protobuf msg: ", e);
            return null;
        }
    }

    private static UserSuggestionGroupNew.SuggestionGroup parseGroup(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        UserSuggestionGroupNew.SuggestionGroup group = new UserSuggestionGroupNew.SuggestionGroup();
        List<Long> memberUids = new ArrayList<Long>();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            if (tag == 10) {
                group.setName(in.readString());
            } else if (tag == 16) {
                memberUids.add(in.readInt64());
            } else {
                in.skipField(tag);
            }
        }
        group.setMemberUids(memberUids);
        return group;
    }
}
