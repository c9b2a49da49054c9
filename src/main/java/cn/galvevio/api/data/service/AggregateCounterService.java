package cn.galvevio.api.data.service;

/**
 * The follower and following counters of users.
 */
public interface AggregateCounterService {

    /**
     * @return the user's follower count, 0 when never counted
     */
    int getFollowersCounter(long uid);

    /**
     * @return the user's follower count, null when never counted
     */
    Integer getApiFollowersCounter(long uid);

    /**
     * @return the new count, null when it could not be changed
     */
    Integer incrApiFollowersCounter(long uid);

    Integer decrApiFollowersCounter(long uid);

    Integer incrApiFollowingsCounter(long uid);

    Integer decrApiFollowingsCounter(long uid);
}
