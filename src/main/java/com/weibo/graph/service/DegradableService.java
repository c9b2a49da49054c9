/*
 * Gives each subclass a degradation switch named after its concrete class; serviceDegraded reports
 * whether it is on, and degradeService and restoreService turn it on and off.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;

import com.weibo.graph.util.UniqueName;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过以类名注册的开关对服务进行降级
 * 
 */
public abstract class DegradableService implements ServiceDegradable {

	private InternalSwitch enabledServiceDegradation;

	/**
	 * getClass() returns the runtime subclass, so each concrete service registers a switch under
	 * its own fully qualified name.
	 */
	protected DegradableService() {
		ServiceKey thisService = new ServiceKey(getClass().getName());
		enabledServiceDegradation = InternalSwitchFactory.getInstance(thisService.name(), false);
		ApiLogger.info("Register graph degradable switcher " + getClass().getName());
	}

	@Override
	public boolean serviceDegraded() {
		return enabledServiceDegradation.isEnabled();
	}

	/**
	 * Synchronized on the instance, so on and off calls for one service do not interleave.
	 */
	@Override
	public synchronized void degradeService() {
		enabledServiceDegradation.switchOn();
	}

	@Override
	public synchronized void restoreService() {
		enabledServiceDegradation.switchOff();
	}

	private static final class ServiceKey extends UniqueName {

		private static final ConcurrentHashMap<String, Boolean> services = new ConcurrentHashMap<String, Boolean>();

		private ServiceKey(String serviceName) {
			super(services, serviceName);
		}

	}

}
