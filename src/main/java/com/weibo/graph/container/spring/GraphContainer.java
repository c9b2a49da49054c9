package com.weibo.graph.container.spring;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.util.concurrent.CountDownLatch;

/**
 * The start: loads graph-context.xml, closes it on shutdown and keeps the container up,
 * as the API server that hosts this layer would.
 */
public final class GraphContainer {
	public static final String CONTEXT = "graph-context.xml";

	private GraphContainer() {
	}

	public static void main(String[] args) throws InterruptedException {
		final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
		final CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				context.close();
				stopped.countDown();
			}
		}, "graph-container-shutdown"));
		stopped.await();
	}
}
