/*
 * Reads the fromuid values of rows whose touid matches a given uid, newest addtime first, either
 * all of them or one page. By default it queries the table fans through the first JdbcTemplate.
 * When split mode is switched on, both the table name and the JdbcTemplate are chosen from a hash
 * of touid. The four templates and the split flag are injected through the setters, and they must
 * be set before getFollowers is called.
 */
package cn.galvevio.api.data.dao.commerceimpl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowCallbackHandler;

@Deprecated
public class CommerceAttentionDaoImpl {

    /**
     * Table count passed to the hash of touid in split mode.
     */
    public static final int ATTENTION_TABLE_COUNT = 128;

    // 粉丝列表
    private static String SQL_QUERY_ALL_FOLLOWERS = "select fromuid from $table$ where touid=? order by addtime desc";//全部
    private static String SQL_QUERY_FOLLOWERS = "select fromuid from $table$ where touid=? order by addtime desc limit ?,?";//分页

    private JdbcTemplate jdbcTemplateFol_1;

    private JdbcTemplate jdbcTemplateFol_2;

    private JdbcTemplate jdbcTemplateFol_3;

    private JdbcTemplate jdbcTemplateFol_4;

    /**
     * False keeps every query on the single fans table behind jdbcTemplateFol_1, and true turns on
     * the hashed choice of table and template.
     */
    private boolean isSplitTable = false;   // 是否按关注关系分新的表

    /**
     * Returns the fromuid values as a primitive array in addtime-descending order. If the query
     * fails with any exception, the error is logged and the uids collected so far, often none, are
     * returned in place of an exception.
     */
    public long[] getFollowers(long touid, int start, int len) {
        final List<Long> list = new ArrayList<Long>();
        String sql = null;
        Object[] params = null;

        // len == -1 表示查询全部
        if (len == -1) {
            sql = SQL_QUERY_ALL_FOLLOWERS;
            params = new Object[]{touid};
        } else {
            sql = SQL_QUERY_FOLLOWERS;
            // Here start and len fill LIMIT ?,?, so start 20 and len 10 return the 21st to 30th
            // newest rows.
            params = new Object[]{touid, start, len};
        }

        String tableName = "fans";
        String tblHash = "";
        JdbcTemplate jt = jdbcTemplateFol_1; // 关注表默认都放在同一库中的默认表中

        // 要从分库的表中查数据
        if (this.isSplitTable()) {
            // For a hash such as "35", the table becomes fans_35 and the leading 3 selects
            // jdbcTemplateFol_2.
            tblHash = ApiUtil.getAttentionHash(touid, ATTENTION_TABLE_COUNT);
            tableName = "fans_" + tblHash;
            jt = this.getFolJt(tblHash);
        }

        // Only the placeholder text is replaced, while touid and the limits stay bound parameters.
        sql = sql.replace("$table$", tableName);

        try {
            jt.query(sql, params, new RowCallbackHandler() {
                public void processRow(ResultSet rs) throws SQLException {
                    list.add(rs.getLong("fromuid"));
                }
            });

            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(128).append("--getFollowers:").append(sql).append(",touid=").append(touid).append(", size=").append(list.size()));
            }
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder(64).append("getFollowers error! touid:").append(touid), e);
        }

        long[] folUids = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            folUids[i] = list.get(i);
        }
        return folUids;
    }

    private boolean isSplitTable() {
        return isSplitTable;
    }

    public JdbcTemplate getJdbcTemplateFol_1() {
        return jdbcTemplateFol_1;
    }

    public void setJdbcTemplateFol_1(JdbcTemplate jdbcTemplateFol_1) {
        this.jdbcTemplateFol_1 = jdbcTemplateFol_1;
    }

    public JdbcTemplate getJdbcTemplateFol_2() {
        return jdbcTemplateFol_2;
    }

    public void setJdbcTemplateFol_2(JdbcTemplate jdbcTemplateFol_2) {
        this.jdbcTemplateFol_2 = jdbcTemplateFol_2;
    }

    public JdbcTemplate getJdbcTemplateFol_3() {
        return jdbcTemplateFol_3;
    }

    public void setJdbcTemplateFol_3(JdbcTemplate jdbcTemplateFol_3) {
        this.jdbcTemplateFol_3 = jdbcTemplateFol_3;
    }

    public JdbcTemplate getJdbcTemplateFol_4() {
        return jdbcTemplateFol_4;
    }

    public void setJdbcTemplateFol_4(JdbcTemplate jdbcTemplateFol_4) {
        this.jdbcTemplateFol_4 = jdbcTemplateFol_4;
    }

    public void setSplitTable(boolean isSplitTable) {
        this.isSplitTable = isSplitTable;
    }

    /**
     * Maps the first character of the hash to a template in pairs: 0–1 go to the first, 2–3 to the
     * second, 4–5 to the third and 6–7 to the fourth. Any other first character is logged and
     * yields null.
     */
    private JdbcTemplate getFolJt(String tblHash) {
        if (tblHash.startsWith("0") || tblHash.startsWith("1")) {
            return this.jdbcTemplateFol_1;
        } else if (tblHash.startsWith("2") || tblHash.startsWith("3")) {
            return this.jdbcTemplateFol_2;
        } else if (tblHash.startsWith("4") || tblHash.startsWith("5")) {
            return this.jdbcTemplateFol_3;
        } else if (tblHash.startsWith("6") || tblHash.startsWith("7")) {
            return this.jdbcTemplateFol_4;
        } else {
            ApiLogger.error(new StringBuilder(32).append("Error: invalid tblHash:").append(tblHash));
            return null;
        }
    }
}
