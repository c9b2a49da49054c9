// Stand-in for the maker's cn.galvevio.api.commons.thead.TraceableThreadExecutor: a thread pool
// that logs a task's failure instead of letting it pass unseen.
package cn.galvevio.api.commons.thead;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TraceableThreadExecutor extends ThreadPoolExecutor {

	public TraceableThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	@Override
	protected void afterExecute(Runnable task, Throwable failure) {
		super.afterExecute(task, failure);
		if (failure != null) {
			ApiLogger.warn("task failed in pool: " + task, failure);
		}
	}
}
