package cn.galvevio.api.data.model;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups suggested to a user, each a name with the followings suggested for it.
 */
public class UserSuggestionGroupNew {

    private long uid;
    private List<SuggestionGroup> groups = new ArrayList<SuggestionGroup>();

    public static class SuggestionGroup {

        private String name;
        private List<Long> memberUids = new ArrayList<Long>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Long> getMemberUids() {
            return memberUids;
        }

        public void setMemberUids(List<Long> memberUids) {
            this.memberUids = memberUids;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("name", name).add("memberUids", memberUids).toString();
        }
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public List<SuggestionGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<SuggestionGroup> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("uid", uid).add("groups", groups).toString();
    }
}
