package com.weibo.graph.model;

import com.google.common.base.Objects;

/**
 * A fan's place in a rank list. The sort score holds the real score in its high digits and, below
 * them, the time the fan followed (in seconds) reversed, so that of two fans with the same score
 * the earlier follower ranks higher in a descending list.
 */
public class IntimacyRankValue {

    private static final double SCORE_UNIT = 1e10;
    private static final long LATEST_SECONDS = 9999999999L;

    private final long uid;
    private final double sortScore;

    public IntimacyRankValue(long uid, double sortScore) {
        this.uid = uid;
        this.sortScore = sortScore;
    }

    /**
     * @param addTime when the fan followed, in seconds
     */
    public IntimacyRankValue(long uid, int realScore, long addTime) {
        this.uid = uid;
        this.sortScore = realScore * SCORE_UNIT + (LATEST_SECONDS - addTime);
    }

    public double getSortScore() {
        return sortScore;
    }

    public int getRealScore() {
        return (int) Math.floor(sortScore / SCORE_UNIT);
    }

    /**
     * When the fan followed, in seconds.
     */
    public long getAddTime() {
        return LATEST_SECONDS - (long) (sortScore - getRealScore() * SCORE_UNIT);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("uid", uid)
            .add("realScore", getRealScore())
            .add("addTime", getAddTime())
            .toString();
    }
}
