package cn.galvevio.api.user;

/**
 * The pages a user follows, newest first: ids, add times (seconds) and page types in the same
 * order. getTypes returns the live array.
 */
public class PageAttentions extends UserAttentions {

    private int[] types;

    public int[] getTypes() {
        return types;
    }

    public void setTypes(int[] types) {
        this.types = types;
    }
}
