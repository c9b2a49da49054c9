// Stand-in for the maker's cn.galvevio.api.SinaUser, the user record of the API layer: only the
// member type and rank the group member limit reads, and the default remark.
package cn.galvevio.api;

public class SinaUser {

    /**
     * The remark of a follow that has none.
     */
    public static String DEFAULT_REMARK = "";

    /**
     * Member type.
     */
    public int mbtype;

    /**
     * Member rank, 1 to 6.
     */
    public int mbrank;
}
