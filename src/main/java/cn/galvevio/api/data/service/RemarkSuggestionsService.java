package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.Pair;

import java.util.List;
import java.util.Map;

/**
 * Remark suggestions: for a user's friends, the remark their own mutual followers give them most.
 */
public interface RemarkSuggestionsService {

    /**
     * @return the cached suggestions of uids, keyed by cache key
     */
    Map<String, String> getUserRemarkSuggestionFromMC(long user, long[] uids);

    boolean setUserRemarkSuggestionToMc(String user, String remarkSuggestion);

    /**
     * Suggestions for those of fuids that share at least 3 mutual followings with user, waiting at
     * most 300 ms.
     *
     * @return the suggestions, or null on timeout
     */
    List<Pair<Long, String>> getUserRemarkSuggestionsWeb(long user, long[] fuids, int duplicateCount);

    /**
     * As getUserRemarkSuggestionsWeb, waiting without a limit.
     */
    List<Pair<Long, String>> getUserRemarkSuggestionsMcq(long user, long[] fuids, int duplicateCount);

    /**
     * @return the remark the mutual followers of user give it most, at least duplicateCount times;
     *         null when there is none
     */
    String resolveMostAccurateAliasForUserByIterationgBiFriends(long user, int duplicateCount);
}
