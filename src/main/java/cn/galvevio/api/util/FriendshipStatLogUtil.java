package cn.galvevio.api.util;

/**
 * Parts of the friendship statistics log records.
 */
public class FriendshipStatLogUtil {

    /**
     * The layer a record comes from.
     */
    public enum FriendshipStatModule {
        SERVICE, DAO, CACHE
    }

    /**
     * The kind of operation a record is about.
     */
    public enum FriendshipHallMark {
        ADD, DEL, QUERY, UPDATE
    }

    /**
     * Renders a record as {@link FriendshipStatLogItem} does: "[module]=>[behaviour]=>[hallMark]"
     * and then "=>[detail]" for the detail and each further non-null one.
     */
    public static String catenateStatRecord(FriendshipStatModule module, String behaviour, FriendshipHallMark hallMark,
            String detail, Object... details) {
        FriendshipStatLogItem.Builder builder = new FriendshipStatLogItem.Builder(module, behaviour, hallMark).detail(detail);
        for (Object each : details) {
            if (each != null) {
                builder.detail(each);
            }
        }
        return builder.build().toString();
    }
}
