package cn.galvevio.api.data.dao.util;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;

/**
 * Helpers shared by the DAOs: reading the database's errors and building multi-value SQL.
 */
public final class DaoUtil {

    /**
     * MySQL/MariaDB error code of a duplicate entry for a unique key.
     */
    private static final int ER_DUP_ENTRY = 1062;

    private DaoUtil() {
    }

    /**
     * True when the insert failed only because the row (its unique key) already exists.
     */
    public static boolean isDuplicateInsert(DataAccessException e) {
        if (e instanceof DuplicateKeyException) {
            return true;
        }
        Throwable cause = e.getMostSpecificCause();
        return cause instanceof SQLException && ((SQLException) cause).getErrorCode() == ER_DUP_ENTRY;
    }

    /**
     * True when a datetime column held the zero date ('0000-00-00 00:00:00'), which the driver
     * cannot turn into a java.sql.Timestamp.
     */
    public static boolean isZeroTimeStamp(SQLException e) {
        String message = e.getMessage();
        return message != null && (message.contains("0000-00-00") || message.contains("Zero date"));
    }

    /**
     * Appends an IN list of count placeholders to the SQL, e.g. "... uid in" and 3 give
     * "... uid in (?,?,?)".
     */
    public static String createMutiGetSql(String sql, int count) {
        StringBuilder result = new StringBuilder(sql.length() + 3 + count * 2).append(sql).append(" (");
        for (int i = 0; i < count; i++) {
            result.append(i == 0 ? "?" : ",?");
        }
        return result.append(")").toString();
    }
}
