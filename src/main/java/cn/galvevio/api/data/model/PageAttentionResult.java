/*
 * Adds a types array to the attention result and supplies one shared, preset empty page of
 * followed pages.
 */
package cn.galvevio.api.data.model;

import cn.galvevio.api.data.Constants;

/**
 * A page of followed pages: the ids with their page types.
 */
public class PageAttentionResult<T> extends AttentionResult<T> {

    /**
     * This is the empty result: zero-length ids, types and add times, with CURSOR_NO_RECORD as the
     * next cursor, all set once in the static block below.
     */
    public static final PageAttentionResult<long[]> DEFAULT_ATTENTION_IDS_RESULT = new PageAttentionResult<long[]>();

    static {
        DEFAULT_ATTENTION_IDS_RESULT.setAttentions(new long[0]);
        DEFAULT_ATTENTION_IDS_RESULT.setTypes(new int[0]);
        DEFAULT_ATTENTION_IDS_RESULT.setAddTime(new long[0]);
        DEFAULT_ATTENTION_IDS_RESULT.setNextCursor(Constants.CURSOR_NO_RECORD);
    }

    private int[] types;

    public int[] getTypes() {
        return types;
    }

    public void setTypes(int[] types) {
        this.types = types;
    }
}
