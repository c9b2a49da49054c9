package com.weibo.graph.model;

/**
 * Levels of a fan's intimacy score, for the level distribution of a user's fans. NONE (score 0 or
 * less) is not counted. No caller or stored data gives the lowest score of each level; these are
 * this project's own.
 */
public enum IntimacyLevel {
    NONE(0, Integer.MIN_VALUE),
    LEVEL_1(1, 1),
    LEVEL_2(2, 100),
    LEVEL_3(3, 300),
    LEVEL_4(4, 600),
    LEVEL_5(5, 1000);

    private final int level;
    /** The lowest score of this level. */
    private final int lowestScore;

    IntimacyLevel(int level, int lowestScore) {
        this.level = level;
        this.lowestScore = lowestScore;
    }

    public int getLevel() {
        return level;
    }

    public static IntimacyLevel getLevelFromScore(int score) {
        IntimacyLevel[] levels = values();
        for (int i = levels.length - 1; i > 0; i--) {
            if (score >= levels[i].lowestScore) {
                return levels[i];
            }
        }
        return NONE;
    }
}
