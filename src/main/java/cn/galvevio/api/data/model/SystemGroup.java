package cn.galvevio.api.data.model;

/**
 * The system groups of a user. A system group carries a negative status; the special group is
 * found by its name instead.
 */
public enum SystemGroup {

    SPECIAL(-1);

    private final int value;

    SystemGroup(int value) {
        this.value = value;
    }

    /**
     * @return the group status that marks this system group.
     */
    public int getValue() {
        return value;
    }
}
