package cn.galvevio.api.data.model;

import cn.galvevio.api.data.Constants;

/**
 * A page of ids with the cursor of the next page, the total and, when known, the add times.
 */
public class AttentionResult<T> {

    /**
     * The shared empty result: no ids, no next page, total 0.
     */
    public static final AttentionResult<long[]> DEFAULT_ATTENTION_IDS_RESULT = new AttentionResult<long[]>(new long[0],
            Constants.CURSOR_NO_RECORD, 0);

    private T attentions;
    private long nextCursor;
    private int totalNumber;
    private long[] addTime;

    public AttentionResult() {
    }

    public AttentionResult(T attentions, long nextCursor) {
        this.attentions = attentions;
        this.nextCursor = nextCursor;
    }

    public AttentionResult(T attentions, long nextCursor, int totalNumber) {
        this(attentions, nextCursor);
        this.totalNumber = totalNumber;
    }

    public T getAttentions() {
        return attentions;
    }

    public void setAttentions(T attentions) {
        this.attentions = attentions;
    }

    public long getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(long nextCursor) {
        this.nextCursor = nextCursor;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public long[] getAddTime() {
        return addTime;
    }

    public void setAddTime(long[] addTime) {
        this.addTime = addTime;
    }
}
