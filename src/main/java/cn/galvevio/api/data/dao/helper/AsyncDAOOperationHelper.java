package cn.galvevio.api.data.dao.helper;

/**
 * Builds the placeholder groups of multi-row statements.
 */
public final class AsyncDAOOperationHelper {

    private AsyncDAOOperationHelper() {
    }

    /**
     * Appends groups of placeholders to the SQL: 2 groups of 3 give "(?, ?, ?),(?, ?, ?)". With
     * appendToExisting the SQL already ends with a group, so the new ones follow a comma.
     */
    public static String createValuesPlaceHolders(String sql, int groups, int perGroup, boolean appendToExisting) {
        StringBuilder result = new StringBuilder(sql.length() + groups * (perGroup * 3 + 1)).append(sql);
        for (int i = 0; i < groups; i++) {
            if (i > 0 || appendToExisting) {
                result.append(",");
            }
            result.append("(");
            for (int j = 0; j < perGroup; j++) {
                result.append(j == 0 ? "?" : ", ?");
            }
            result.append(")");
        }
        return result.toString();
    }
}
