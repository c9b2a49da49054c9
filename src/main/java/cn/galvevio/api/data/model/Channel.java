/*
 * Pairs an id and two non-negative indicators with a JdbcTemplate, checking them at construction.
 * Each indicator can be shown as a lowercase hex string, built on first request and kept in a
 * volatile field. equals, hashCode and toString all cover the four public final fields.
 */
package cn.galvevio.api.data.model;

import cn.galvevio.api.data.dao.util.JdbcTemplate;

public class Channel {
    public final long id;
    public final int splitIndicator;
    public final int hashIndicator;
    public final JdbcTemplate channel;

    // lazily computed from the fields above; recomputing yields the same value
    private volatile String splitStr;
    private volatile String hashStr;

    /**
     * Rejects a null template and negative indicators, so the hex helpers never see a minus sign;
     * id is not checked.
     */
    public Channel(long id, int splitIndicator, int hashIndicator, JdbcTemplate channel) throws NullPointerException, IllegalArgumentException {
        if (null == channel) {
            throw new NullPointerException("channel must not be null");
        }

        if (splitIndicator < 0) {
            throw new IllegalArgumentException("splitIndicator must not be less than 0");
        }

        if (hashIndicator < 0) {
            throw new IllegalArgumentException("hashIndicator must not be less than 0");
        }

        this.id = id;
        this.splitIndicator = splitIndicator;
        this.hashIndicator = hashIndicator;
        this.channel = channel;
    }

    //always return 2 chars string, maybe leading with 0
    public String getHexSplit() {
        // Reads the volatile field once into a local, so the value tested for null is the one
        // returned; threads calling at the same moment may each compute it.
        String result = splitStr;
        if (null == result) {
            splitStr = result = computeHashStrValue(splitIndicator);
        }

        return result;
    }


    public String getHexHash() {
        String result = hashStr;
        if (null == result) {
            hashStr = result = computeHashStrValue(hashIndicator);
        }

        return result;
    }


    /**
     * A single hex digit gets a leading zero: 10 gives "a" and then "0a", while 171 gives "ab"
     * unchanged.
     */
    protected String computeHashStrValue(int value) {
        StringBuilder result = new StringBuilder(2);
        String hex = Long.toHexString(value);
        if (hex.length() == 1) {
            result.append(0);
        }

        result.append(hex);

        return result.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof Channel)) {
            return false;
        }

        Channel target = (Channel) object;
        // The template comparison uses JdbcTemplate.equals, so the result depends on how that
        // class defines equality.
        return target.id == this.id
                && target.hashIndicator == this.hashIndicator
                && target.splitIndicator == this.splitIndicator
                && target.channel.equals(this.channel);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds the 64-bit id into an int by xor-ing its high and low halves, and then mixes in
        // the same four fields that equals compares.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + splitIndicator;
        result = 31 * result + hashIndicator;
        result = 31 * result + channel.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        // Uses the runtime class's simple name, giving e.g. Channel=[id = 1, splitIndicator = 2,
        // hashIndicator = 3, channel = ...].
        string.append(this.getClass().getSimpleName()).append("=").append("[");
        string.append("id = ").append(id).append(", ");
        string.append("splitIndicator = ").append(splitIndicator).append(", ");
        string.append("hashIndicator = ").append(hashIndicator).append(", ");
        string.append("channel = ").append(channel);
        string.append("]");

        return string.toString();
    }
}
