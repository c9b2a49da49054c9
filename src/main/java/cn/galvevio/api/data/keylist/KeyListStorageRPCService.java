package cn.galvevio.api.data.keylist;

import java.util.List;

/**
 * The key-list storage server (HBase-like): tables of rows, each a list of columns kept in
 * unsigned byte order with a value per column.
 */
public interface KeyListStorageRPCService {

    /**
     * Puts the column with its value into the row, replacing the value of an equal column.
     */
    boolean add(String table, byte[] row, byte[] column, byte[] value);

    /**
     * Removes the column from the row; false when it is not there.
     */
    boolean delete(String table, byte[] row, byte[] column);

    /**
     * The columns of the row from position offset on, at most count of them.
     */
    List<Entity> range(String table, byte[] row, int offset, int count);

    /**
     * The columns from lowColumn (included; null for the row's start) to highColumn (excluded;
     * null for the row's end), skipping offset of them, at most count.
     */
    List<Entity> range(String table, byte[] row, byte[] lowColumn, byte[] highColumn, int offset, int count);
}
