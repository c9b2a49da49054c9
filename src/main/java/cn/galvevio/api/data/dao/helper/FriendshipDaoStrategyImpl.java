package cn.galvevio.api.data.dao.helper;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.model.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes a user id to its rows. With split, the table index is ApiUtil.getHash4split(uid,
 * tableCount), the same hash the other split DAOs use, and the table is named table_xx (xx the
 * index in two-digit hex). With differentiateSplit, each database holds tableCount / dbCount
 * consecutive tables and is named db_xx; the databases are spread evenly over the templates, so
 * several of them may share one server. prefixedDBName makes the SQL name the table with its
 * database.
 */
public class FriendshipDaoStrategyImpl implements DaoStrategy<Long, Channel> {
    private final String dbName;
    private final String tableName;
    private final String placeholder;
    private final DaoStrategyConfig config;
    private final List<JdbcTemplate> jdbcTemplates;

    public FriendshipDaoStrategyImpl(String dbName, String tableName, String placeholder,
                                     DaoStrategyConfig config, List<JdbcTemplate> jdbcTemplates) {
        this.dbName = dbName;
        this.tableName = tableName;
        this.placeholder = placeholder;
        this.config = config;
        this.jdbcTemplates = jdbcTemplates;
    }

    @Override
    public Channel cope(Long uid) {
        int tableCount = config.getTableCount();
        int hash = config.isSplit() ? ApiUtil.getHash4split(uid, tableCount) : 0;
        int split = 0;
        if (config.isDifferentiateSplit()) {
            split = config.isSplit() ? hash / (tableCount / config.getDbCount())
                    : ApiUtil.getHash4split(uid, config.getDbCount());
        }
        JdbcTemplate template = jdbcTemplates.get(split * jdbcTemplates.size() / config.getDbCount());
        return new Channel((long) split * tableCount + hash, split, hash, template);
    }

    @Override
    public List<List<Long>> splitInPieces(Long[] uids) {
        Map<Channel, List<Long>> pieces = new LinkedHashMap<Channel, List<Long>>();
        for (Long uid : uids) {
            Channel channel = cope(uid);
            List<Long> piece = pieces.get(channel);
            if (piece == null) {
                piece = new ArrayList<Long>();
                pieces.put(channel, piece);
            }
            piece.add(uid);
        }
        return new ArrayList<List<Long>>(pieces.values());
    }

    @Override
    public String replaceSQLBasedOnSplit(String sql, Channel channel) {
        String table = config.isSplit() ? tableName + "_" + channel.getHexHash() : tableName;
        String name = "`" + table + "`";
        if (config.isPrefixedDBName()) {
            String db = config.isDifferentiateSplit() ? dbName + "_" + channel.getHexSplit() : dbName;
            name = "`" + db + "`." + name;
        }
        return sql.replace(placeholder, name);
    }
}
