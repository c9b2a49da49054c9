package cn.galvevio.api.data.dao.helper;

import java.util.concurrent.Callable;

/**
 * One piece of an {@link AsyncDAOOperationable}: a statement on one channel.
 */
public interface AysncDaoOperation<T> extends Callable<T> {
}
