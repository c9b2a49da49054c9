package cn.galvevio.api.data.keylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client of one key-list table: rows of byte-ordered columns on the key-list storage server.
 */
public class KeyListServiceImpl {

    private String table;

    private KeyListStorageRPCService keyListStorageRPCService;

    public boolean add(byte[] row, byte[] column, byte[] value) {
        return keyListStorageRPCService.add(table, row, column, value);
    }

    public boolean delete(byte[] row, byte[] column) {
        return keyListStorageRPCService.delete(table, row, column);
    }

    /**
     * The columns of the row from position offset on, at most count, with their values.
     */
    public List<Map.Entry<byte[], byte[]>> range(byte[] row, int offset, int count) {
        return entries(keyListStorageRPCService.range(table, row, offset, count));
    }

    /**
     * The columns from lowColumn (included) to highColumn (excluded), skipping offset, at most
     * count; a null bound is the row's start or end.
     */
    public List<Map.Entry<byte[], byte[]>> range(byte[] row, byte[] lowColumn, byte[] highColumn, int offset, int count) {
        return entries(keyListStorageRPCService.range(table, row, lowColumn, highColumn, offset, count));
    }

    private static List<Map.Entry<byte[], byte[]>> entries(List<Entity> entities) {
        return entities == null ? null : new ArrayList<Map.Entry<byte[], byte[]>>(entities);
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setKeyListStorageRPCService(KeyListStorageRPCService keyListStorageRPCService) {
        this.keyListStorageRPCService = keyListStorageRPCService;
    }
}
