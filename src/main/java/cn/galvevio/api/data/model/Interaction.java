package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.JsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's interactions with other users, most relevant first.
 */
public class Interaction {

    private long uid;
    private List<ActionRecomm> recommList = new ArrayList<ActionRecomm>();

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public List<ActionRecomm> getRecommList() {
        return recommList;
    }

    public void setRecommList(List<ActionRecomm> recommList) {
        this.recommList = recommList;
    }

    /**
     * The uid and the interactions, each a JSON object (to_uid, link, action_type) in a JSON array;
     * the array is appended the way ActionFriendServiceImpl.toEmptyJson appends the empty one, so
     * users with and without interactions read alike.
     */
    public String toJson() {
        StringBuilder actions = new StringBuilder("[");
        for (ActionRecomm action : recommList) {
            if (actions.length() > 1) {
                actions.append(',');
            }
            JsonBuilder builder = new JsonBuilder();
            if (action.getTo_uid() != null) {
                builder.append("to_uid", action.getTo_uid());
            }
            builder.append("link", action.getLink());
            builder.append("action_type", action.getAction_Type());
            actions.append(builder.flip().toString());
        }
        actions.append(']');

        JsonBuilder builder = new JsonBuilder();
        builder.append("uid", uid);
        builder.append("interaction", actions.toString());
        return builder.flip().toString();
    }
}
