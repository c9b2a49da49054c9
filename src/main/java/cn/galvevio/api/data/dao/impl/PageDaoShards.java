package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;

/**
 * Runs one statement per shard for the writes of the page DAOs that touch the rows of many keys.
 */
final class PageDaoShards {

    interface PieceOperation {
        /**
         * @return the rows the statement changed
         */
        int run(Channel channel, List<Long> keys);
    }

    private PageDaoShards() {
    }

    /**
     * Runs the operation once per shard the keys route to, on the task pool, and waits for every
     * piece; the first failure is thrown once all are done.
     *
     * @return the rows the pieces changed
     */
    static int runOnShards(final DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool, long[] keys,
            final PieceOperation operation) {
        List<Future<Integer>> pieces = new ArrayList<Future<Integer>>();
        for (final List<Long> piece : daoStrategy.splitInPieces(ArrayUtils.toObject(keys))) {
            pieces.add(taskPool.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return operation.run(daoStrategy.cope(piece.get(0)), piece);
                }
            }));
        }
        int affected = 0;
        RuntimeException failure = null;
        for (Future<Integer> piece : pieces) {
            try {
                affected += Uninterruptibles.getUninterruptibly(piece);
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return affected;
    }
}
