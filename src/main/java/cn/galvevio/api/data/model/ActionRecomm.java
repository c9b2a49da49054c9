package cn.galvevio.api.data.model;

import com.google.common.base.Objects;

/**
 * One interaction of a user with another user (to_uid): what was done (action type) and on what
 * (link). Equal when all three are equal, so a set holds each interaction once.
 */
public class ActionRecomm {

    private Long to_uid;
    private String link;
    private int action_Type;

    public Long getTo_uid() {
        return to_uid;
    }

    public void setTo_uid(Long to_uid) {
        this.to_uid = to_uid;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getAction_Type() {
        return action_Type;
    }

    public void setAction_Type(int action_Type) {
        this.action_Type = action_Type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionRecomm)) {
            return false;
        }
        ActionRecomm other = (ActionRecomm) o;
        return Objects.equal(to_uid, other.to_uid) && Objects.equal(link, other.link)
                && action_Type == other.action_Type;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(to_uid, link, action_Type);
    }
}
