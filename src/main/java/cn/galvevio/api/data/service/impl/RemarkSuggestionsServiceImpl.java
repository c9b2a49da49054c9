/*
 * Suggests remarks (aliases) for a user's friends from what mutual followers call them, and reads
 * or writes single suggestions as bytes in a cache. A request runs as one AsyncGetRemarkSuggestion
 * job on replacementForEngine. That job fans out mutual-following lookups and then per-friend
 * remark lookups onto replacementPartForEngine, so it blocks only on futures of the other pool.
 * Friends sharing fewer than three mutual followings with the user are dropped. For each remaining
 * friend, that friend's mutual followers are asked for the remark they gave them, and the most
 * frequent trimmed remark reaching duplicateCount wins. The Web entry point bounds the whole job
 * at 300 ms, while the Mcq one waits without limit.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.thead.TraceableThreadExecutor;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.service.RemarkSuggestionsService;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.RemarkSuggestionUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.weibo.api.commons.memcache.CacheAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import reactor.tuple.Tuple;
import reactor.tuple.Tuple3;

public class RemarkSuggestionsServiceImpl implements RemarkSuggestionsService {

    /**
     * Cache holding one remark suggestion per entry as bytes; both cache methods dereference it,
     * so it must be set before they are called.
     */
    private CacheAble<byte[]> remarkSuggestionsMC;

    /**
     * Source of mutual-following lists and of the remark one user gave another; the pooled tasks
     * call it, so it must be set before any suggestion request.
     */
    private FriendService friendService;

    /**
     * Pool for the outer suggestion jobs: 10 core and 64 maximum threads, idle extras dropped
     * after 30 s, and a 500-slot queue. With AbortPolicy, a submit that cannot be queued throws
     * RejectedExecutionException instead of blocking.
     */
    private static ThreadPoolExecutor replacementForEngine = new TraceableThreadExecutor(10, 64, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(500), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Pool for the fine-grained lookups the outer jobs fan out, with an 800-slot queue and the
     * same abort-on-full rule.
     */
    private static ThreadPoolExecutor replacementPartForEngine = new TraceableThreadExecutor(10, 64, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(800), new ThreadPoolExecutor.AbortPolicy());

    static {
        // Registers both pools once per class load under fixed names for statistics logging.
        StatLog.registerExecutor("replacementForEngine", replacementForEngine);
        StatLog.registerExecutor("replacementForPartEngine", replacementPartForEngine);
    }

    public CacheAble<byte[]> getRemarkSuggestionsMC() {
        return remarkSuggestionsMC;
    }

    public void setRemarkSuggestionsMC(CacheAble<byte[]> remarkSuggestionsMC) {
        this.remarkSuggestionsMC = remarkSuggestionsMC;
    }

    public FriendService getFriendService() {
        return friendService;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    /**
     * Get mutil user remark suggestion from MC.
     *
     * @param user the user id
     * @param uids the user ids to look up
     * @return remark suggestions keyed by cache key; empty if uids is null or empty
     */
    public Map<String, String> getUserRemarkSuggestionFromMC(long user, long[] uids) {
        // Null or empty uids skip the cache call and yield an immutable empty map, whereas the
        // other path returns a mutable HashMap.
        if (null != uids && 0 != uids.length) {
            String[] keys = RemarkSuggestionUtil.getCacheMultiKey(uids, ".rms");
            // Only keys the cache reports come back: a key missing from its answer is missing from
            // the result, while a key mapped to null bytes keeps a null value.
            Map<String, byte[]> remarkSuggestionsBytes = remarkSuggestionsMC.getMulti(keys);
            Map<String, String> result = new HashMap<String, String>();
            if (remarkSuggestionsBytes != null && remarkSuggestionsBytes.size() > 0) {
                for (Map.Entry<String, byte[]> entry : remarkSuggestionsBytes.entrySet()) {
                    if (entry.getValue() != null) {
                        // Decoding here and encoding in setUserRemarkSuggestionToMc both use the platform default charset.
                        // Changing only one side would garble non-ASCII remarks.
                        result.put(entry.getKey(), new String(entry.getValue()));
                    } else {
                        result.put(entry.getKey(), null);
                    }
                }
            }

            return result;
        }
        return Collections.emptyMap();
    }

    public boolean setUserRemarkSuggestionToMc(String user, String remarkSuggestion) {
        // Writes key user + ".rms"; a null remarkSuggestion throws NullPointerException on
        // getBytes before the cache is touched.
        return remarkSuggestionsMC.set(user + ".rms", remarkSuggestion.getBytes());
    }

    /**
     * Get user remark suggestions, waiting at most 300 ms.
     * 
     * @param user the user id
     * @param fuids the friends to suggest remarks for
     * @param duplicateCount minimal occurrences of a remark
     * @return remark suggestions, or null on timeout
     */
    public List<Pair<Long, String>> getUserRemarkSuggestionsWeb(long user, long[] fuids, int duplicateCount) {
        Preconditions.checkNotNull(fuids, "users must not be null");
        Preconditions.checkArgument(duplicateCount > 0, "duplicate count must be > 0");

        // This pre-sized empty list is returned as-is when the submit is rejected or the job fails
        // or is interrupted, so callers see an empty list for errors but null for a timeout.
        List<Pair<Long, String>> remarkSuggestion = new ArrayList<Pair<Long, String>>(fuids.length);
        AsyncGetRemarkSuggestion taskGetRemarkSuggestion = new AsyncGetRemarkSuggestion(user, fuids, duplicateCount);
        Future<List<Pair<Long, String>>> futureRemarks = null;
        try {
            futureRemarks = replacementForEngine.submit(taskGetRemarkSuggestion);
            // Bounds the whole fan-out, including every inner 20 ms wait, at 300 ms; a slow friend
            // service therefore surfaces as TimeoutException.
            remarkSuggestion = futureRemarks.get(300, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
        } catch (InterruptedException e) {
            ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ApiLogger.error(String.format("Current thread[%s] has caught exception due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
        } catch (TimeoutException e) {
            // futureRemarks is non-null here because get runs only after submit succeeded.
            // cancel(true) interrupts the worker, which makes its inner waits throw
            // InterruptedException or stops its per-user loop.
            futureRemarks.cancel(true);
            return null;
        }

        return remarkSuggestion;
    }

    /**
     * Get user remark suggestions, waiting without timeout.
     * 
     * @param user the user id
     * @param fuids the friends to suggest remarks for
     * @param duplicateCount minimal occurrences of a remark
     * @return remark suggestions
     */
    public List<Pair<Long, String>> getUserRemarkSuggestionsMcq(long user, long[] fuids, int duplicateCount) {
        Preconditions.checkNotNull(fuids, "users must not be null");
        Preconditions.checkArgument(duplicateCount > 0, "duplicate count must be > 0");

        List<Pair<Long, String>> remarkSuggestion = new ArrayList<Pair<Long, String>>(fuids.length);
        AsyncGetRemarkSuggestion taskGetRemarkSuggestion = new AsyncGetRemarkSuggestion(user, fuids, duplicateCount);
        Future<List<Pair<Long, String>>> futureRemarks = null;
        try {
            futureRemarks = replacementForEngine.submit(taskGetRemarkSuggestion);
            // Waits with no limit, so a stuck job holds this caller until it finishes; errors
            // still yield the empty pre-sized list.
            remarkSuggestion = futureRemarks.get();
        } catch (RejectedExecutionException e) {
            ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
        } catch (InterruptedException e) {
            ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ApiLogger.error(String.format("Current thread[%s] has caught exception due to cause[%s]", Thread
                    .currentThread().getName(), e.getMessage()), e);
        }

        return remarkSuggestion;
    }

    /**
     * One suggestion job for a user and a batch of friends; the order of fuids defines the index
     * mapping that call relies on throughout.
     */
    private final class AsyncGetRemarkSuggestion implements Callable<List<Pair<Long, String>>> {
        private long user;
        private long[] fuids;
        private int duplicateCount;

        public AsyncGetRemarkSuggestion(long user, long[] fuids, int duplicateCount) {
            this.user = user;
            this.fuids = fuids;
            this.duplicateCount = duplicateCount;
        }

        @Override
        public List<Pair<Long, String>> call() throws Exception {
            List<Pair<Long, String>> remarkSuggestionsResults = Lists.newArrayListWithCapacity(fuids.length);
            List<Tuple3<Long, Long, Set<Long>>> bFriIntersection = new ArrayList<Tuple3<Long, Long, Set<Long>>>(
                    fuids.length);

            // Asynchronously fetch each others mutual followings
            AsyncGetBiFollowings taskForOne = new AsyncGetBiFollowings(user);
            List<Future<Set<Long>>> futureResults = new ArrayList<Future<Set<Long>>>(fuids.length + 1);
            // Index 0 always holds the requesting user's lookup and index i holds fuids[i - 1];
            // the intersection loop and its fuids[i - 1] read depend on this layout.
            futureResults.add(replacementPartForEngine.submit(taskForOne));
            for (long uid : fuids) {
                AsyncGetBiFollowings taskForfuids = new AsyncGetBiFollowings(uid);
                futureResults.add(replacementPartForEngine.submit(taskForfuids));
            }

            List<Set<Long>> bothFriResults = new ArrayList<Set<Long>>(fuids.length + 1);
            for (int i = 0; i < futureResults.size(); i++) {
                // A failed or timed-out lookup keeps its place as an empty set, so that result i
                // stays the one of fuids[i - 1].
                Set<Long> biFollowings = Collections.emptySet();
                try {
                    // Each wait is at most 20 ms, but the waits run one after another, so with n
                    // friends the worst case is about 20 * (n + 1) ms; futures already finished
                    // return at once.
                    biFollowings = futureResults.get(i).get(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                            .currentThread().getName(), e.getMessage()), e);
                    Thread.currentThread().interrupt();
                    // Rethrowing ends the job, and the caller's future then reports it as an
                    // ExecutionException.
                    throw e;
                } catch (ExecutionException e) {
                    ApiLogger.error(String.format("Current thread[%s] has caught exception due to cause[%s]", Thread
                            .currentThread().getName(), e.getMessage()), e);
                } catch (TimeoutException e) {
                    futureResults.get(i).cancel(true);
                }
                bothFriResults.add(biFollowings);
            }

            // With at most one result there is nothing to intersect
            if (bothFriResults.size() <= 1) {
                // bothFriResults gets one entry per future, fuids.length + 1 in all, so this fires
                // only when fuids is empty.
                return Collections.emptyList();
            }
            // calculate user and his friends both friends intersection
            for (int i = 1; i < bothFriResults.size(); i++) {
                if (bothFriResults.get(i).isEmpty() || bothFriResults.get(i) == null) {
                    continue;
                }
                // Guava returns a live view over both sets rather than a copy; both inputs are
                // empty or unmodifiable sets. Example: user {1,2,3,4} and friend {2,3,4,7} give
                // {2,3,4}.
                Set<Long> interction = Sets.intersection(bothFriResults.get(0), bothFriResults.get(i));
                if (interction.isEmpty() || interction == null) {
                    continue;
                }
                bFriIntersection.add(Tuple.of(Long.valueOf(user), Long.valueOf(fuids[i - 1]), interction));
            }
            if (bFriIntersection.isEmpty()) {
                Collections.emptyList();
                return Collections.emptyList();
            }

            // check intersection's size if less than 3, remove it
            List<Long> residuals = Lists.newArrayList();
            for (Tuple3<Long, Long, Set<Long>> tuple3 : bFriIntersection) {
                // Keeps only friends sharing at least three mutual followings with the user:
                // {2,3,4} just qualifies, {2,3} would not.
                if (tuple3.getT3().size() >= 3) {
                    residuals.add(tuple3.getT2());
                }
            }
            if (residuals.isEmpty()) {
                Collections.emptyList();
                return Collections.emptyList();
            }

            // Runs synchronously on this pooled thread; each friend's lookup itself fans out on
            // replacementPartForEngine.
            Map<Long, String> suggestions = resolveMostAccurateAliasesForUsersByIterationEachBiFriends(residuals,
                    duplicateCount);
            for (Long target : residuals) {
                String sugestion = suggestions.get(target);
                // A friend with no qualifying remark, or one skipped after an interrupt, still
                // appears with an empty string, so output order and size match residuals.
                remarkSuggestionsResults.add(Pair.of(target, sugestion != null ? sugestion : ""));
            }

            return remarkSuggestionsResults;
        }
    }

    /**
     * Fetches the remark that source gave target; it is submitted as (biFriend, user), so it asks
     * each mutual follower what they call the user.
     */
    private final class AsyncGetAlias implements Callable<String> {
        private final Long source;
        private final Long target;

        private AsyncGetAlias(Long source, Long target) {
            this.source = Preconditions.checkNotNull(source, "source must not be null");
            this.target = Preconditions.checkNotNull(target, "target must not be null");
        }

        @Override
        public String call() throws Exception {
            return friendService.getRemark(source, target);
        }
    }

    private final class AsyncGetBiFollowings implements Callable<Set<Long>> {
        private final Long user;

        private AsyncGetBiFollowings(Long user) {
            this.user = Preconditions.checkNotNull(user);
        }

        @Override
        public Set<Long> call() throws Exception {
            UserAttentions bis = friendService.getBothFriends(user);
            // A null answer or a null attention array becomes an empty set, so an unknown user
            // behaves like one with no mutual followings.
            if (bis == null || bis.getAttentions() == null) {
                return Collections.emptySet();
            }

            Set<Long> rtn = Sets.newHashSetWithExpectedSize(bis.getAttentions().length);
            for (long bi : bis.getAttentions()) {
                rtn.add(bi);
            }

            return Collections.unmodifiableSet(rtn);
        }
    }

    /**
     * Resolve the most accurate alias for each of the given users.
     * 
     * @param users the user ids
     * @param duplicateCount minimal occurrences of a remark
     * @return aliases keyed by user id
     */
    private Map<Long, String> resolveMostAccurateAliasesForUsersByIterationEachBiFriends(List<Long> users,
            int duplicateCount) {
        // Checks every element before any lookup, so one null id fails the whole call with
        // NullPointerException.
        Preconditions.checkNotNull(users, "users must not be null");
        for (Long user : users) {
            Preconditions.checkNotNull(user, "user must not be null");
        }
        Preconditions.checkArgument(duplicateCount > 0, "duplicate count must be > 0");

        // results lines up with users by index, which the loop below relies on.
        List<String> results = Lists.newArrayListWithCapacity(users.size());
        for (Long user : users) {
            // Stops at the first interrupt, for example after cancel(true) from the 300 ms timeout
            // or a nested lookup that restored the flag; results then covers only a prefix of
            // users.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            results.add(resolveMostAccurateAliasForUserByIterationgBiFriends(user, duplicateCount));
        }

        if (results.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, String> aliases = Maps.newHashMapWithExpectedSize(results.size());

        for (int i = 0; i < results.size(); i++) {
            // Only the first results.size() users get entries; later users are missing from the
            // map, and the caller turns their null lookup into an empty string.
            aliases.put(users.get(i), results.get(i));
        }
        return Collections.unmodifiableMap(aliases);
    }

    /**
     * Resolve most accurate alias for user by iteration each his biFriends.
     * 
     * @param user the user id
     * @param duplicateCount minimal occurrences of a remark
     * @return the most frequent remark, or null
     */
    public String resolveMostAccurateAliasForUserByIterationgBiFriends(long user, int duplicateCount) {
        Preconditions.checkArgument(duplicateCount > 0, "duplicate count must > 0");

        // Get current the specified User's biFriends
        long[] biFriends = friendService.getBothFriendUids(Preconditions.checkNotNull(user, "user must not be null"));
        // A user without mutual followings gets null without any lookup being submitted.
        if (biFriends == null || biFriends.length == 0) {
            return null;
        }

        // For getting specified Bi-Friends' remark for the User
        List<Future<String>> tasks = Lists.newArrayListWithCapacity(biFriends.length);
        for (long biFriend : biFriends) {
            // One pooled lookup per mutual follower. With AbortPolicy, a full queue makes submit
            // throw, which escapes this method and fails the enclosing job.
            tasks.add(replacementPartForEngine.submit(new AsyncGetAlias(biFriend, user)));
        }
        List<String> remarks = new ArrayList<String>();
        for (Future<String> task : tasks) {
            try {
                // Timed-out and failed lookups add nothing, while a lookup returning null adds a
                // null, which the counting loop skips.
                remarks.add(task.get(20, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                ApiLogger.warn(String.format("Current thread[%s] has been interrupted due to cause[%s]", Thread
                        .currentThread().getName(), e.getMessage()), e);
                Thread.currentThread().interrupt();
                // Restores the interrupt flag before returning null, so the caller's loop sees it
                // and stops.
                return null;
            } catch (ExecutionException e) {
                ApiLogger.error(String.format("Current thread[%s] has caught exception due to cause[%s]", Thread
                        .currentThread().getName(), e.getMessage()), e);
            } catch (TimeoutException e) {
                task.cancel(true);
            }
        }

        // If there's no valid remarks, return null there;
        if (remarks.isEmpty()) {
            return null;
        }

        Map<String, Integer> counters = new HashMap<String, Integer>(remarks.size());
        // Calculate the occurrences of each remark String
        for (String remark : remarks) {
            if (remark == null) {
                continue;
            }
            // Counts on the trimmed text, so "Bob" and " Bob " are one remark.
            Integer counter = counters.get(remark.trim());
            if (counter != null) {
                counters.put(remark.trim(), counter + 1);
            } else {
                counters.put(remark.trim(), 1);
            }
        }

        // Pick the most frequent remark occurring at least duplicateCount times
        int max = 0;
        String remark = null;
        for (Map.Entry<String, Integer> entry : counters.entrySet()) {
            // Strictly greater keeps the first entry reaching a given count, and HashMap order is
            // unspecified, so ties pick an arbitrary remark. Example: counts Bob=2 and Rob=1 with
            // duplicateCount 2 return Bob; with duplicateCount 3 none qualify and null is
            // returned.
            if (entry.getValue() >= duplicateCount && entry.getValue() > max) {
                max = entry.getValue();
                remark = entry.getKey();
            }
        }

        return remark;
    }

}
