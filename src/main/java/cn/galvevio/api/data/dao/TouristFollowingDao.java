package cn.galvevio.api.data.dao;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowings;

import org.springframework.dao.DataAccessException;

/**
 * The users tourists (visitors without an account) follow, stored by the tourist.
 */
public interface TouristFollowingDao {

    /**
     * The tourist's followings, newest first.
     */
    TouristFollowings touristFollowings(IdUser tourist) throws DataAccessException;

    /**
     * The number of rows written; existing ones are skipped.
     */
    int addTouristFollowings(TouristFollowings newFollowings) throws DataAccessException;
}
