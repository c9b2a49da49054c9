package cn.galvevio.api.data.dao.helper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A DAO operation over many keys, cut into one task per piece the strategy splits out.
 */
public interface AsyncDAOOperationable<T> {

    List<Callable<T>> spawnInPieces();
}
