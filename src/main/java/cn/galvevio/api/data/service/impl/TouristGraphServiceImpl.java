/*
 * Turns the tourist's following records from TouristFollowingDao into the followed user ids, in
 * the order the DAO returns them.
 */
package cn.galvevio.api.data.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.dao.TouristFollowingDao;
import cn.galvevio.api.data.service.TouristGraphService;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a tourist's followings from the DAO.
 */
public class TouristGraphServiceImpl implements TouristGraphService {
    private TouristFollowingDao touristFollowingDao;

    @Override
    public List<Long> getTouristAttentions(long tourist) {
        TouristFollowings followings = touristFollowingDao.touristFollowings(new IdUser(tourist));
        // The list is sized from followings.size(), one id per record.
        List<Long> attentions = new ArrayList<Long>(followings.size());
        for (TouristFollowing following : followings) {
            // Only the target's userId is kept; the other fields of each record are dropped.
            attentions.add(following.target().userId());
        }
        return attentions;
    }

    public void setTouristFollowingDao(TouristFollowingDao touristFollowingDao) {
        // A null DAO is rejected when it is wired rather than on the first read.
        this.touristFollowingDao = checkNotNull(touristFollowingDao, "tourist following dao");
    }
}
