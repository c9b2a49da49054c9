package cn.galvevio.api.data.dao.helper;

import java.util.List;

/**
 * Routes a key (a user id) to the channel C that holds its rows, and names the sharded table in
 * the SQL for that channel.
 */
public interface DaoStrategy<K, C> {

    /**
     * The channel (template, database and table indexes) that holds the rows of the key.
     */
    C cope(K key);

    /**
     * Groups the keys by the table they route to, keeping their order; every piece can then run
     * as one statement on one channel.
     */
    List<List<K>> splitInPieces(K[] keys);

    /**
     * Replaces the table placeholder in the SQL with the table (and database) of the channel.
     */
    String replaceSQLBasedOnSplit(String sql, C channel);
}
