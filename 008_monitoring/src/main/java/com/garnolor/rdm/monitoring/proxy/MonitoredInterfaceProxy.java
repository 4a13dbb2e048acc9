/*
 * Builds JDK dynamic proxies for one interface that forward each call to a delegate and publish
 * monitoring events on an event bus. The bus, interface and action type are fixed at construction,
 * so one instance can wrap many delegates. For each call the handler gets the session from the
 * provider, binds it to the thread, builds an RdmMonitoredMethodAction, fires a start event,
 * invokes the delegate, and then fires a done event whether or not the call succeeded.
 */
package com.garnolor.rdm.monitoring.proxy;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.rdm.monitoring.common.AbstractMonitoredAction;
import com.garnolor.rdm.monitoring.events.MonitoredActionDoneEvent;
import com.garnolor.rdm.monitoring.events.MonitoredActionStartEvent;
import com.garnolor.rdm.monitoring.impl.RdmMonitoredMethodAction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps RDM interface, tracks events. Delegates all methods to delegate object
 */
public class MonitoredInterfaceProxy<T> {
	private final IEventBus bus;
	private final Class<T> clazz;
	private final String actionType;
	
	public MonitoredInterfaceProxy(IEventBus bus,Class<T> clazz,String actionType) {
		this.bus = bus;
		this.clazz = clazz;
		this.actionType = actionType;
	}

	/**
	 * generates proxy object, which delegates to the delegate object and tracks all delegate calls.
	 */
	@SuppressWarnings("unchecked")
	public T getProxy(final T delegate, final IRdmEventSourceDescriptionProvider userProvider) {
		// Proxy.newProxyInstance requires clazz to be an interface that is visible from this
		// class's loader.
		Object p=Proxy.newProxyInstance(getClass().getClassLoader(), 
				new Class[]{clazz}, 
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
						IEventSessionDescription source = userProvider.getUserName();
						// The session stays bound to the calling thread after the call, so later
						// code on that thread reads it from MonitoringThreadUtils.
						MonitoringThreadUtils.setThreadUserName(source);
						AbstractMonitoredAction action = new RdmMonitoredMethodAction(actionType, method, args,source.getUsername());
						bus.fireEvent(new MonitoredActionStartEvent(action,source));
						boolean success=false;
						try{
							Object result = method.invoke(delegate, args);
							// success becomes true only after the delegate returns, so any
							// exception leaves it false for the done event.
							success=true;
							return result;
						} catch (InvocationTargetException e) {
							// Rethrows the delegate's own exception instead of the reflection
							// wrapper.
							throw e.getCause();
						} finally {
							// Runs on both the normal and the exceptional path, so every start
							// event is followed by a done event for the same action.
							bus.fireEvent(new MonitoredActionDoneEvent(action,success,source));
						}
					}
				});
		return (T)p;
	}
	/**
	 * Called once per proxied call to supply that call's session description.
	 */
	public static interface IRdmEventSourceDescriptionProvider{
		IEventSessionDescription getUserName();
	}
}
