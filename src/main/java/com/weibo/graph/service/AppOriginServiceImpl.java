package com.weibo.graph.service;

import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Reads the app origins from the source user's fan row (its newest 5000 fans, each with the app
 * id the follow came from). A follower missing from the row keeps a null origin.
 */
public class AppOriginServiceImpl implements AppOriginService {
    private FansHbaseRPC fansHbaseRPC;

    @Nonnull
    @Override
    public Followers followersAppOrigins(@Nonnull Followers followers) {
        checkNotNull(followers, "followers");
        if (followers.isEmpty()) {
            return followers;
        }
        Map<Long, Integer> appOrigins = new HashMap<Long, Integer>();
        UserFriendShipCarrier carrier = fansHbaseRPC.getFansAttributes(followers.source().userId());
        for (UserFriendShipAttributes attributes : carrier.getToUidsAttributes()) {
            appOrigins.put(attributes.getUid(), attributes.getAppId());
        }
        Followers result = Followers.forSource(followers.source(), followers.size());
        for (Follower follower : followers) {
            result.add(follower.withAppOrigin(appOrigins.get(follower.target().userId())));
        }
        return result;
    }

    public void setFansHbaseRPC(@Nonnull FansHbaseRPC fansHbaseRPC) {
        this.fansHbaseRPC = checkNotNull(fansHbaseRPC, "fans hbase rpc");
    }
}
