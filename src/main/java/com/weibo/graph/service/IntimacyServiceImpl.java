/*
 * Implements the intimacy service on top of IntimacyPikaStorage: per-pair fan intimacy values,
 * each user's summed intimacy, a per-user count of fans in each intimacy level, capped sorted rank
 * lists of fans, friends and tags, and interaction records. Most methods reject non-positive ids
 * and then forward to the storage. updateByScore and removeIntimacyScore instead spread one score
 * change over several of these structures as parallel tasks on ThreadPoolHelper, and can wait for
 * all of them. Insertions into capped lists go through updateSortedSet, which evicts the lowest
 * member only when the newcomer scores higher. The storage, FriendService and tag map are injected
 * through setters and must be set before use.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.data.service.FriendService;

import com.google.common.base.Strings;
import com.weibo.api.common.thread.ThreadPoolHelper;
import com.weibo.api.common.thread.TraceFuture;
import com.weibo.graph.model.Intimacy;
import com.weibo.graph.model.IntimacyLevel;
import com.weibo.graph.model.IntimacyRankValue;
import com.weibo.graph.redis.IntimacyPikaStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;

import reactor.tuple.Tuple2;

/*
 * Rank list types passed to the storage: 0 = fans rank list, 1 = friends rank list, 2 = tag rank list.
 * Tag id 1000 holds the rank list across all tags.
 */
public class IntimacyServiceImpl implements IntimacyService {
    /**
     * Shared by every instance and thread. Each timed method takes its own stamps list from start,
     * marks it after the first storage round trip, and ends it with a debug text and a limit of
     * 100, 300 or 400 depending on the path.
     */
    private static final UseTimeStasticsMonitor intimacyMonitor = new UseTimeStasticsMonitor("intimacyMonitor");

    private FriendService friendService;
    private IntimacyPikaStorage intimacyPikaStorage;

    /**
     * Maps tag strings to numeric tag ids. Only setTagIdMap fills it and only convertTagIdStr
     * reads it, so setTagIdMap must run before any conversion.
     */
    private Map<String, Long> tagIdMap;

    @Override
    public Intimacy getFansIntimacy(long sourceUid, long targetUid) {
        // check params
        if (sourceUid <= 0 || targetUid <= 0) {
            return null;
        }

        // A missing stored value is reported as null, the same as invalid ids, so callers cannot
        // tell the two cases apart.
        byte[] bytes = intimacyPikaStorage.getFansIntimacy(sourceUid, targetUid);
        if (bytes == null) {
            return null;
        }

        Intimacy intimacy = new Intimacy(sourceUid, targetUid, bytes);
        // The stored bytes are the zipped form written by setFansIntimacy, so unzip must run
        // before the score fields are read.
        intimacy.unzip();
        return intimacy;
    }

    @Override
    public boolean setFansIntimacy(Intimacy intimacy) {
        // check params
        if (intimacy == null || !intimacy.isValid()) {
            return false;
        }

        // zip fills the value bytes from the score fields, so it must come before getValueBytes or
        // stale bytes would be stored.
        intimacy.zip();
        return intimacyPikaStorage.setFansIntimacy(
                intimacy.getSourceUid(), intimacy.getTargetUid(), intimacy.getValueBytes());
    }

    @Override
    public long getUserIntimacy(final long targetUid) {
        if (targetUid <= 0) {
            return 0;
        }

        // A negative storage result signals a failed read and is reported here as 0. Callers that
        // must tell a failure from a zero total (addUserIntimacy, updateByScore) therefore read
        // the storage directly.
        long sumScore = intimacyPikaStorage.getUserIntimacy(targetUid);
        return sumScore >= 0 ? sumScore : 0;
    }

    @Override
    public boolean addUserIntimacy(final long targetUid, final long deltaScore) {
        if (targetUid <= 0) {
            return false;
        }
        if (deltaScore == 0) { // no need to add
            return true;
        }

        boolean flag = false;
        String debugInfo = String.format("[addUserIntimacy too slow] targetUid = %s, deltaScore = %s",
                targetUid, deltaScore);
        LinkedList<Long> stamps = intimacyMonitor.start(null, false);

        // get old intimacy
        long oldScore = intimacyPikaStorage.getUserIntimacy(targetUid);
        // The new total is written only when the read succeeded. For example, old 40 with delta
        // -50 goes to setUserIntimacy, which stores 0, and its result is returned.
        if (oldScore >= 0) {
            intimacyMonitor.mark(stamps, false);
            flag = setUserIntimacy(targetUid, oldScore + deltaScore);
        }

        intimacyMonitor.end(stamps, debugInfo, false, false, 100);
        return flag;
    }

    @Override
    public boolean setUserIntimacy(final long targetUid, final long sumScore) {
        if (targetUid <= 0) {
            return false;
        }

        // Negative totals are clamped, so the stored sum never drops below 0.
        return intimacyPikaStorage.setUserIntimacy(targetUid, sumScore < 0 ? 0 : sumScore);
    }

    @Override
    public int getLevelCount(final long targetUid, final int level) {
        if (targetUid <= 0) {
            return 0;
        }

        return intimacyPikaStorage.getLevelCount(targetUid, level);
    }

    @Override
    public Map<Integer, Integer> getAllLevels(long targetUid) {
        if (targetUid <= 0) {
            // Invalid ids get an immutable empty map rather than null.
            return Collections.emptyMap();
        }

        return intimacyPikaStorage.getAllLevels(targetUid);
    }

    @Override
    public boolean setLevelCount(final long targetUid, final int level, final int count) {
        // Levels of 0 and below are refused, while a count of 0 is allowed so a level can be
        // cleared.
        if (targetUid <= 0 || level <= 0 || count < 0) {
            return false;
        }

        return intimacyPikaStorage.setLevelCount(targetUid, level, count);
    }

    @Override
    public boolean updateFansDistribution(final long targetUid, final long sourceUid,
                                          final int oldScore, final int newScore) {
        // Only a change of level touches the distribution. Two scores in the same level return
        // true with no storage access.
        final IntimacyLevel oldLevel = IntimacyLevel.getLevelFromScore(oldScore);
        final IntimacyLevel newLevel = IntimacyLevel.getLevelFromScore(newScore);

        if (oldLevel == newLevel) {
            return true;
        }

        boolean result = false;
        String debugInfo = String.format("[updateFansDistribution too slow] targetUid = %s, oldScore = %s, newScore = %s",
                targetUid, oldScore, newScore);
        LinkedList<Long> stamps = intimacyMonitor.start(null, false);

        TraceFuture<Integer> oldLevelFuture= null, newLevelFuture = null;
        List<TraceFuture<Integer>> futures = new ArrayList<TraceFuture<Integer>>();

        // NONE has no counter, so a move from or to NONE adjusts only the other side.
        if (oldLevel != IntimacyLevel.NONE) {
            oldLevelFuture = ThreadPoolHelper.submit("oldLevelFuture", 100, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return intimacyPikaStorage.getLevelCount(targetUid, oldLevel.getLevel());
                }
            });
            futures.add(oldLevelFuture);
        }

        if (newLevel != IntimacyLevel.NONE) {
            newLevelFuture = ThreadPoolHelper.submit("newLevelFuture", 100, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return intimacyPikaStorage.getLevelCount(targetUid, newLevel.getLevel());
                }
            });
            futures.add(newLevelFuture);
        }

        // Both reads run in parallel and are awaited for up to 200. A read that has not finished
        // by then yields no result, and its level is left out of the update.
        ThreadPoolHelper.join(200, futures);
        intimacyMonitor.mark(stamps, false);

        Map<Integer, Integer> newCountMap = new HashMap<Integer, Integer>();
        // The fan leaves the old level: a count of 5 becomes 4, and a count of 0 stays 0 instead
        // of going negative.
        if (oldLevelFuture != null && oldLevelFuture.hasResult()) {
            newCountMap.put(oldLevel.getLevel(),
                    oldLevelFuture.getResult() - 1 > 0 ? oldLevelFuture.getResult() - 1 : 0);
        }
        if (newLevelFuture != null && newLevelFuture.hasResult()) {
            // The new level gains the fan, so a count of 3 becomes 4.
            newCountMap.put(newLevel.getLevel(), newLevelFuture.getResult() + 1);
        }

        if (!newCountMap.isEmpty()) { // new count should not be empty if futures success
            // If no read produced a result, nothing is written and false is returned. A partial
            // map writes only the level that was read.
            result = intimacyPikaStorage.updateLevelCount(targetUid, newCountMap);
        }

        intimacyMonitor.end(stamps, debugInfo, false, false, 300);
        return result;
    }

    @Override
    public int getRank(long targetUid, long sourceUid) {
        if (targetUid <= 0 || sourceUid <= 0) {
            return 0;
        }

        // Storage positions count from 0, so the first fan is rank 1. A storage result of -1
        // becomes 0, the same value returned for invalid ids.
        return 1 + intimacyPikaStorage.getRank(targetUid, sourceUid, 0);
    }

    @Override
    public int getTagRank(long tagId, long targetUid) {
        if (targetUid <= 0 || tagId < 0) {
            return 0;
        }

        // Uses the same conversion as getRank, on the tag rank list keyed by tagId. Tag id 0
        // passes the check, unlike user ids.
        return 1 + intimacyPikaStorage.getRank(tagId, targetUid, 2);
    }

    @Override
    public List<Tuple2<Long, IntimacyRankValue>> getRankList(final long targetUid,
                                                             final int page, final int count) {
        if (targetUid <= 0 || page <= 0 || count <= 0) {
            return Collections.emptyList();
        }

        // Page and count map to an inclusive index window: page 1 with count 20 reads 0 to 19, and
        // page 3 with count 10 reads 20 to 29.
        int start = (page-1) * count;
        int end = page * count - 1;

        List<Tuple2<Long, Double>> tuple2List = intimacyPikaStorage.getRangeOfRankList(
                targetUid, start, end, 0);

        return convertToRankValueList(tuple2List);
    }

    @Override
    public List<Tuple2<Long, IntimacyRankValue>> getRankListByScore(final long targetUid,
                                                                    double maxScore,
                                                                    double minScore,
                                                                    int offset,
                                                                    final int count) {
        // maxScore must be positive and not below minScore. A window such as max 5, min 10 returns
        // an empty list without touching storage.
        if (targetUid <= 0 || maxScore <= 0 || count <= 0
                || maxScore < minScore || offset < 0) {
            return Collections.emptyList();
        }

        List<Tuple2<Long, Double>> tuple2List = intimacyPikaStorage.getRangeOfRankListByScore(
                targetUid, maxScore, minScore, offset, count, 0);

        return convertToRankValueList(tuple2List);
    }

    @Override
    public List<Tuple2<Long, Double>> getFriendsRankList(final long sourceUid) {
        if (sourceUid <= 0) {
            return Collections.emptyList();
        }

        // Indices 0 to -1 request the whole friends list. updateFriendsList inserts into it
        // through updateSortedSet with a length of 20.
        return intimacyPikaStorage.getRangeOfRankList(sourceUid, 0, -1, 1);
    }

    @Override
    public List<Tuple2<Long, Double>> getTagRankListByScore(final long tagId,
                                                            double maxTagScore,
                                                            double minTagScore,
                                                            final int offset,
                                                            final int count) {
        if (tagId < 0 || maxTagScore <= 0 || count <= 0
                || maxTagScore < minTagScore || offset < 0) {
            return Collections.emptyList();
        }

        return intimacyPikaStorage.getRangeOfRankListByScore(tagId, maxTagScore, minTagScore,
                offset, count, 2);
    }

    private List<Tuple2<Long, IntimacyRankValue>> convertToRankValueList(List<Tuple2<Long, Double>> tuple2List) {
        // Null and empty input both give an immutable empty list.
        if (CollectionUtils.isEmpty(tuple2List)) {
            return Collections.emptyList();
        }

        List<Tuple2<Long, IntimacyRankValue>> result = new ArrayList<Tuple2<Long, IntimacyRankValue>>();
        for (Tuple2<Long, Double> tuple2 : tuple2List) {
            // Each stored score is wrapped with its member id in IntimacyRankValue, and the member
            // id stays the tuple key so callers can match entries by uid.
            IntimacyRankValue rankValue = new IntimacyRankValue(tuple2.getT1(), tuple2.getT2());
            result.add(Tuple2.of(tuple2.getT1(), rankValue)); // keep key same
        }

        return result;
    }

    @Override
    public boolean updateRankList(final long targetUid, final long sourceUid, final int realScore) {
        if (targetUid <= 0 || sourceUid <= 0 || realScore < 0) {
            return false;
        }

        String debugInfo = String.format("[updateRankList too slow] targetUid = %s, sourceUid = %s, realScore = %s",
                targetUid, sourceUid, realScore);
        LinkedList<Long> stamps = intimacyMonitor.start(null, false);

        // get add friend time
        final long addTime = friendService.getAddFriendTime(sourceUid, targetUid);

        intimacyMonitor.mark(stamps, false);
        boolean result = updateRankList(targetUid, sourceUid, realScore, addTime);
        intimacyMonitor.end(stamps, debugInfo, false, false, 400);

        return result;
    }

    @Override
    public boolean updateRankList(final long targetUid, final long sourceUid,
                                  final int realScore, final long addTime) {
        if (targetUid <= 0 || sourceUid <= 0 || realScore < 0 || addTime < 0) {
            return false;
        }

        // IntimacyRankValue combines realScore and addTime into the sort score. The fans list is
        // capped at 1000 entries through updateSortedSet with type 0.
        IntimacyRankValue rankValue = new IntimacyRankValue(sourceUid, realScore, addTime);
        return updateSortedSet(targetUid, sourceUid, rankValue.getSortScore(),
                1000, 0);
    }

    @Override
    public boolean removeFromRankList(final long targetUid, final long sourceUid) {
        if (targetUid <= 0 || sourceUid <= 0) {
            return false;
        }

        return intimacyPikaStorage.delFromRankList(targetUid, sourceUid, 0);
    }

    /**
     * Inserts or updates memberKey in a list capped at maxLength. The storage is asked for the
     * last entry at that length, and a null reply ends the method with false. An existing member
     * just gets its new score. A new member enters a full list only by beating the lowest score;
     * the lowest entry is then removed while the newcomer is added in parallel. For example, a
     * full list whose lowest score is 5.0 accepts a new member at 7.0 but rejects one at 5.0,
     * which returns false.
     */
    private boolean updateSortedSet(final long rankKey, final long memberKey,
                                    final double score, final int maxLength, final int type) {
        String debugInfo = String.format("[updateSortedSet too slow] rankKey = %s, memberKey = %s, type = %s",
                rankKey, memberKey, type);
        LinkedList<Long> stamps = intimacyMonitor.start(null, false);

        // get min of ranking list
        final Tuple2<Long, Double> tuple2 = intimacyPikaStorage.getLastOfRankList(rankKey, maxLength, type);
        if (tuple2 == null) {
            // End is also called on this early exit, so every start in this method is matched.
            intimacyMonitor.end(stamps, debugInfo, false, false, 300);
            return false;
        }
        boolean flag = false;

        intimacyMonitor.mark(stamps, false);

        // A tuple with null fields means the list is not full, so the member is added without any
        // comparison. A member already in the list only gets its new score, with no eviction.
        if (tuple2.getT1() == null || tuple2.getT2() == null
                || intimacyPikaStorage.getRank(rankKey, memberKey, type) >= 0) {
            flag = intimacyPikaStorage.addToRankList(
                    rankKey, memberKey, score, type);
        } else if (tuple2.getT2() < score) {

            // del can be done in parallel
            TraceFuture<Boolean> delFuture = ThreadPoolHelper.submit(
                    "delFromRankListFuture", 100, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return intimacyPikaStorage.delFromRankList(rankKey, tuple2.getT1(), type);
                }
            });

            TraceFuture<Boolean> addFuture = ThreadPoolHelper.submit(
                    "addToRankListFuture", 100, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return intimacyPikaStorage.addToRankList(
                            rankKey, memberKey, score, type);
                }
            });

            // Both writes share a 200 wait. The result is true only if each task finished and
            // returned true, so a task still running at the deadline counts as a failure.
            ThreadPoolHelper.join(200, new Future[]{delFuture, addFuture});
            flag = delFuture.hasResult() && addFuture.hasResult()
                    && delFuture.getResult() && addFuture.getResult();
        }
        intimacyMonitor.end(stamps, debugInfo, false, false, 300);

        return flag;
    }

    @Override
    public boolean updateFriendsList(long sourceUid, long targetUid, int score) {
        if (sourceUid <= 0 || targetUid <= 0 || score < 0) {
            return false;
        }

        // Friends lists are keyed by the source user, rank targets by the raw pair score, and are
        // capped at 20 through updateSortedSet with type 1.
        return updateSortedSet(sourceUid, targetUid, score,
                20, 1);
    }

    @Override
    public boolean removeFromFriendsList(long sourceUid, long targetUid) {
        if (sourceUid <= 0 || targetUid <= 0) {
            return false;
        }

        return intimacyPikaStorage.delFromRankList(sourceUid, targetUid, 1);
    }

    @Override
    public boolean addToRankList(final long targetUid, final long sourceUid, final int realScore) {
        if (targetUid <= 0 || sourceUid <= 0 || realScore < 0) {
            return false;
        }

        String debugInfo = String.format("[addToRankList too slow] targetUid = %s, sourceUid = %s, realScore = %s",
                targetUid, sourceUid, realScore);
        LinkedList<Long> stamps = intimacyMonitor.start(null, false);

        // get add friend time
        final long addTime = friendService.getAddFriendTime(sourceUid, targetUid);

        intimacyMonitor.mark(stamps, false);

        IntimacyRankValue rankValue = new IntimacyRankValue(sourceUid, realScore, addTime);
        // Unlike updateRankList, this writes directly with no length cap and no lowest-entry
        // comparison, so the member is added however low its score is.
        boolean result = intimacyPikaStorage.addToRankList(
                targetUid, sourceUid, rankValue.getSortScore(), 0);
        intimacyMonitor.end(stamps, debugInfo, false, false, 400);

        return result;
    }

    @Override
    public boolean updateTagRankList(long tagId, long targetUid, long score) {
        if (tagId < 0 || targetUid <= 0 || score < 0) {
            return false;
        }

        // Tag lists rank users by their summed intimacy, capped at 1000 entries. Tag id 0 passes
        // the check here.
        return updateSortedSet(tagId, targetUid, score,
                1000, 2);
    }

    @Override
    public long convertTagIdStr(String tagIdStr) {
        if (Strings.isNullOrEmpty(tagIdStr)) {
            return 0;
        }

        // Only the first '|'-separated token is looked up, so 'a|b' uses 'a'. The input '|' splits
        // to an empty array and gives 0. An unknown tag also gives 0, which callers treat as no
        // tag.
        String[] tags = tagIdStr.split("\\|");
        if (tags.length == 0) return 0;

        if (tagIdMap.containsKey(tags[0])) {
            return tagIdMap.get(tags[0]);
        }

        return 0;
    }

    @Override
    public boolean updateByScore(final Intimacy intimacy, final int oldScore,
                                 final String tagIdStr, final long addTime, boolean getResult) {
        // Null bytes mean the interaction record is not updated.
        return updateByScore(intimacy, oldScore, tagIdStr, addTime, getResult, null);
    }

    @Override
    public boolean updateByScore(final Intimacy intimacy, final int oldScore,
                                 final String tagIdStr, final long addTime, boolean getResult,
                                 final byte[] bytes) {
        if (intimacy == null || !intimacy.isValid() || oldScore < 0) {
            return false;
        }

        // A failed total read (negative) stops the method before any task is submitted, so nothing
        // changes.
        long oldSumScore = intimacyPikaStorage.getUserIntimacy(intimacy.getTargetUid());
        if (oldSumScore < 0) {
            return false;
        }

        // uid => 用户总亲密度
        final long newSumScore = oldSumScore + intimacy.getScore() - oldScore;
        List<TraceFuture<Boolean>> futures = new ArrayList<TraceFuture<Boolean>>();

        // newSumScore replaces the pair's old contribution with the new one: a total of 100 with
        // old score 10 and new score 15 gives 105. The same value feeds the user total and both
        // tag lists.
        TraceFuture<Boolean> updateUserIntimacyFuture = ThreadPoolHelper.submit("addUserIntimacy", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return setUserIntimacy(intimacy.getTargetUid(), newSumScore);
            }
        });
        futures.add(updateUserIntimacyFuture);

        // uid => <showUid, intimacy>
        TraceFuture<Boolean> updateFansRankListFuture = ThreadPoolHelper.submit("updateRankList", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A negative addTime means the caller has no time, so the three-argument
                // updateRankList looks it up through FriendService. Otherwise the given time is
                // used directly.
                if (addTime < 0) {
                    return updateRankList(intimacy.getTargetUid(), intimacy.getSourceUid(),
                            intimacy.getScore());
                } else {
                    return updateRankList(intimacy.getTargetUid(), intimacy.getSourceUid(),
                            intimacy.getScore(), addTime);
                }
            }
        });
        futures.add(updateFansRankListFuture);

        // uid => <+1 for newLevel & -1 for oldLevel>
        TraceFuture<Boolean> updateFansLevelDistFuture = ThreadPoolHelper.submit("updateFansDistribution", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Moves the fan from the level of oldScore to the level of the new score. This
                // task itself submits two more pool tasks and waits on them.
                return updateFansDistribution(intimacy.getTargetUid(), intimacy.getSourceUid(),
                        oldScore, intimacy.getScore());
            }
        });
        futures.add(updateFansLevelDistFuture);

        // sourceUid => <targetUid, intimacy>
        TraceFuture<Boolean> updateFriendsRankListFuture = ThreadPoolHelper.submit(
                "updateFriendsList", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The friends list is keyed by the source user and ranks targets by the raw pair
                // score.
                return updateFriendsList(intimacy.getSourceUid(),
                        intimacy.getTargetUid(), intimacy.getScore());
            }
        });
        futures.add(updateFriendsRankListFuture);

        // uid => 用户总亲密度 with tagId
        if (tagIdStr == null || tagIdStr.trim().isEmpty()) {
            // do nothing
        } else {
            // The all-tags list is updated for any non-blank tag string, even when the first tag
            // is unknown. The list for the specific tag is updated only when a positive id is
            // found.
            final long tagId = convertTagIdStr(tagIdStr);

            TraceFuture<Boolean> updateAllTagRankListFuture = ThreadPoolHelper.submit(
                    "updateTagRankList for all", 100, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return updateTagRankList(
                            1000L,
                            intimacy.getTargetUid(), newSumScore);
                }
            });
            futures.add(updateAllTagRankListFuture);

            if (tagId > 0) {
                TraceFuture<Boolean> updateTagRankListFuture = ThreadPoolHelper.submit(
                        "updateTagRankList for tag", 100, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return updateTagRankList(tagId, intimacy.getTargetUid(), newSumScore);
                    }
                });
                futures.add(updateTagRankListFuture);
            }
        }

        // update interaction record
        if (bytes != null && bytes.length > 0) {
            // Interaction bytes are written only when a non-empty array is passed, which matches
            // the check in setInteractionRecord.
            TraceFuture<Boolean> updateInteractionRecordFuture = ThreadPoolHelper.submit(
                    "updateInteractionTimes", 100, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return setInteractionRecord(intimacy.getTargetUid(), bytes);
                }
            });

            futures.add(updateInteractionRecordFuture);
        }

        // With getResult false, the method returns true at once and the submitted tasks finish on
        // the pool unobserved. Otherwise it waits up to 600 and succeeds only if every task
        // finished and returned true. A task still running at the deadline counts as a failure.
        if (getResult) {
            ThreadPoolHelper.join(600, futures);

            boolean result = true;
            for(TraceFuture<Boolean> future : futures) {
                result = result && future.hasResult() && future.getResult();
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Undoes one pair's contribution to the fans rank list, the level distribution and the
     * source's friends list, using three parallel tasks. The summed total and the tag lists are
     * left as they are.
     */
    @Override
    public boolean removeIntimacyScore(final Intimacy intimacy, boolean getResult) {
        if (intimacy == null || !intimacy.isValid()) {
            return false;
        }

        List<TraceFuture<Boolean>> futures = new ArrayList<TraceFuture<Boolean>>();

        // uid => <showUid, 0 intimacy>
        TraceFuture<Boolean> updateFansRankListFuture = ThreadPoolHelper.submit("updateRankList", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return removeFromRankList(intimacy.getTargetUid(), intimacy.getSourceUid());
            }
        });
        futures.add(updateFansRankListFuture);

        // uid => <-1 for oldLevel>
        TraceFuture<Boolean> updateFansLevelDistFuture = ThreadPoolHelper.submit("updateFansDistribution", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Scoring the fan as 0 moves it out of its old level. If 0 falls in the same level
                // as the old score, the distribution stays unchanged.
                return updateFansDistribution(intimacy.getTargetUid(), intimacy.getSourceUid(),
                        intimacy.getScore(), 0);
            }
        });
        futures.add(updateFansLevelDistFuture);

        // uid => <showUid, 0 intimacy>
        TraceFuture<Boolean> updateFriendsRankListFuture = ThreadPoolHelper.submit("removeFromFriendsList", 100, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return removeFromFriendsList(intimacy.getSourceUid(), intimacy.getTargetUid());
            }
        });
        futures.add(updateFriendsRankListFuture);

        if (getResult) {
            // Waits up to 400, with the same rule as updateByScore that every task must succeed.
            // Without getResult, true is returned immediately.
            ThreadPoolHelper.join(400, futures);

            boolean result = true;
            for(TraceFuture<Boolean> future : futures) {
                result = result && future.hasResult() && future.getResult();
            }
            return result;
        } else {
            return true;
        }
    }

    @Override
    public boolean setInteractionRecord(long targetUid, byte[] bytes) {
        if (targetUid <= 0 || bytes == null || bytes.length < 1) {
            return false;
        }

        return intimacyPikaStorage.setInteractionRecord(targetUid, bytes);
    }

    @Override
    public byte[] getInteractionRecord(long targetUid) {
        if (targetUid <= 0) {
            // Invalid ids get an empty array rather than null.
            return new byte[0];
        }

        return intimacyPikaStorage.getInteractionRecord(targetUid);
    }

    @Override
    public boolean deleteInteractionRecord(long targetUid) {
        if (targetUid <= 0) {
            return false;
        }

        return intimacyPikaStorage.deleteInteractionRecord(targetUid);
    }

    /**
     * Removes everything tied to targetUid: its total, its level distribution, its fans rank list,
     * and its entries in the all-tags list and in its own tag list. Then, for each listed fan, it
     * removes the pair value and the target's entry in that fan's friends list. The steps are
     * chained with &&, so after the first false the remaining deletions are skipped and false is
     * returned.
     */
    @Override
    public boolean clearIntimacy(long targetUid, long[] fansUid, String tagIdStr) {
        boolean result = intimacyPikaStorage.deleteUserIntimacy(targetUid);

        result = result && intimacyPikaStorage.deleteLevelDist(targetUid);

        result = result && intimacyPikaStorage.deleteRankList(
                targetUid, 0);

        // del target uid from all tags rank list
        result = result && intimacyPikaStorage.delFromRankList(
                1000L, targetUid,
                2);

        // del target uid from tag rank list
        long tagId = convertTagIdStr(tagIdStr);
        if (tagId > 0) {
            result = result && intimacyPikaStorage.delFromRankList(
                    tagId, targetUid, 2);
        }

        // A null or empty fan array skips the per-fan cleanup.
        if (fansUid != null && fansUid.length > 0) {
            for (long uid : fansUid) {
                // clear fans intimacy first
                result = result && intimacyPikaStorage.deleteFansIntimacy(uid, targetUid);

                // del target uid from user intimacy rank list
                result = result && intimacyPikaStorage.delFromRankList(
                        uid, targetUid, 1);
            }
        }

        return result;
    }

    /**
     * Must be set before updateRankList or addToRankList runs, since both look up add times
     * through it.
     */
    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setIntimacyPikaStorage(IntimacyPikaStorage intimacyPikaStorage) {
        this.intimacyPikaStorage = intimacyPikaStorage;
    }

    /**
     * Parses mappings of the form 'a,b=23;c=7'. Each ';' entry needs exactly one '=', the id text
     * gets a '1' prefix, and every comma-separated tag before '=' maps to that id, so 'a' and 'b'
     * map to 123 and 'c' maps to 17. Entries like 'a=' or 'a=b=c' are skipped. Null or empty input
     * installs an immutable empty map.
     */
    public void setTagIdMap(String tagIdMapStr) {
        if (Strings.isNullOrEmpty(tagIdMapStr)) {
            this.tagIdMap = Collections.emptyMap();
            return;
        }

        Map<String, Long> map = new HashMap<String, Long>();

        String[] mappings = tagIdMapStr.split(";");
        for (String mapping : mappings) {
            String[] arr = mapping.split("=");
            if (arr.length == 2) {
                try {
                    // With the prefix, '0' becomes 10 and '23' becomes 123. A sign, a non-digit or
                    // a value too large for a long throws, so that one entry is logged and
                    // skipped.
                    long tagId = Long.parseLong("1" + arr[1]);
                    if (tagId > 0) {
                        String[] tagStrArr = arr[0].split(",");
                        for (String tagStr : tagStrArr) {
                            map.put(tagStr, tagId);
                        }
                    }
                } catch (NumberFormatException e) {
                    ApiLogger.warn("parse tagIdStr failed: ", e);
                }
            }
        }

        // Assigned only after the whole string is parsed, so the entries that did parse are
        // installed even when others failed.
        this.tagIdMap = map;
    }
}
