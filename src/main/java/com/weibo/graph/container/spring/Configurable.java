package com.weibo.graph.container.spring;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A Spring bean that builds a T from its properties in afterPropertiesSet() and hands it out
 * through getInstance() (the factory-method of the T bean); destroy() releases it.
 */
public interface Configurable<T> extends InitializingBean, DisposableBean {

    T getInstance();
}
