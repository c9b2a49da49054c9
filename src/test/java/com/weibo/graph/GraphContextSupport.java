package com.weibo.graph;

import com.weibo.graph.container.spring.GraphContainer;

import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base of the tests: loads graph-context.xml, the file the start loads, once for all tests.
 */
public abstract class GraphContextSupport {
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static synchronized void loadContext() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext(GraphContainer.CONTEXT);
		}
	}

	protected static <T> T bean(String name, Class<T> type) {
		return context.getBean(name, type);
	}
}
