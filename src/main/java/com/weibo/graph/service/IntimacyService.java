package com.weibo.graph.service;

import com.weibo.graph.model.Intimacy;
import com.weibo.graph.model.IntimacyRankValue;

import java.util.List;
import java.util.Map;

import reactor.tuple.Tuple2;

/**
 * Intimacy between fans and the users they follow: the pair values, each user's total, the
 * distribution of the fans over levels, the rank lists (fans of a user, friends of a fan, users of
 * a tag) and the interaction record.
 */
public interface IntimacyService {

    Intimacy getFansIntimacy(long sourceUid, long targetUid);

    boolean setFansIntimacy(Intimacy intimacy);

    long getUserIntimacy(long targetUid);

    boolean addUserIntimacy(long targetUid, long deltaScore);

    boolean setUserIntimacy(long targetUid, long sumScore);

    int getLevelCount(long targetUid, int level);

    Map<Integer, Integer> getAllLevels(long targetUid);

    boolean setLevelCount(long targetUid, int level, int count);

    /**
     * Moves the fan from the level of oldScore to the level of newScore.
     */
    boolean updateFansDistribution(long targetUid, long sourceUid, int oldScore, int newScore);

    /**
     * @return the 1-based rank of the fan in the user's rank list.
     */
    int getRank(long targetUid, long sourceUid);

    int getTagRank(long tagId, long targetUid);

    /**
     * @param page 1-based
     */
    List<Tuple2<Long, IntimacyRankValue>> getRankList(long targetUid, int page, int count);

    List<Tuple2<Long, IntimacyRankValue>> getRankListByScore(long targetUid, double maxScore, double minScore,
            int offset, int count);

    List<Tuple2<Long, Double>> getFriendsRankList(long sourceUid);

    List<Tuple2<Long, Double>> getTagRankListByScore(long tagId, double maxTagScore, double minTagScore,
            int offset, int count);

    boolean updateRankList(long targetUid, long sourceUid, int realScore);

    boolean updateRankList(long targetUid, long sourceUid, int realScore, long addTime);

    boolean removeFromRankList(long targetUid, long sourceUid);

    boolean updateFriendsList(long sourceUid, long targetUid, int score);

    boolean removeFromFriendsList(long sourceUid, long targetUid);

    boolean addToRankList(long targetUid, long sourceUid, int realScore);

    boolean updateTagRankList(long tagId, long targetUid, long score);

    /**
     * @return the tag id of the first tag of a "|"-separated list, 0 for none.
     */
    long convertTagIdStr(String tagIdStr);

    /**
     * Applies a new pair score everywhere it counts: total, rank lists, levels, tag lists.
     *
     * @param addTime when the fan followed, negative when unknown
     * @param getResult whether to wait for the writes and report them
     */
    boolean updateByScore(Intimacy intimacy, int oldScore, String tagIdStr, long addTime, boolean getResult);

    /**
     * @param bytes the interaction record to store too, or null
     */
    boolean updateByScore(Intimacy intimacy, int oldScore, String tagIdStr, long addTime, boolean getResult,
            byte[] bytes);

    boolean removeIntimacyScore(Intimacy intimacy, boolean getResult);

    boolean setInteractionRecord(long targetUid, byte[] bytes);

    byte[] getInteractionRecord(long targetUid);

    boolean deleteInteractionRecord(long targetUid);

    boolean clearIntimacy(long targetUid, long[] fansUid, String tagIdStr);
}
