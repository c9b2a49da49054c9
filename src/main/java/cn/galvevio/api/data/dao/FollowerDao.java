package cn.galvevio.api.data.dao;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;

import org.springframework.dao.DataAccessException;

/**
 * The followers (fans) of users, stored by the followed (source) user.
 */
public interface FollowerDao {

    /**
     * The user's newest followers, at most limit of them, newest first.
     */
    Followers followersItems(IdUser user, int limit) throws DataAccessException;

    /**
     * False when the follower already existed.
     */
    boolean addFollower(Follower newFollower) throws DataAccessException;

    /**
     * The number of rows written; existing ones are skipped.
     */
    int addFollowers(Followers newFollowers) throws DataAccessException;

    /**
     * The number of rows removed.
     */
    int removeFollowers(Followers existingFollowers) throws DataAccessException;
}
