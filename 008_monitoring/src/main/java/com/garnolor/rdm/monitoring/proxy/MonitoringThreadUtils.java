/*
 * Holds one session description per thread in a ThreadLocal. When nothing is bound, the getter
 * returns a description whose username, remote address and operation all read "internal".
 */
package com.garnolor.rdm.monitoring.proxy;

import com.garnolor.auditing.bus.IEventSessionDescription;

/**
 * Holds the session description ("user") bound to the current thread.
 */
public class MonitoringThreadUtils {
	private static ThreadLocal<IEventSessionDescription> username=new ThreadLocal<IEventSessionDescription>();
	public static IEventSessionDescription getThreadUserName(){
		IEventSessionDescription d = username.get();
		// The fallback is a new object on each call. Binding null also falls back to it.
		if (d==null) return new IEventSessionDescription() {
			
			@Override
			public String getUsername() {
				return "internal";
			}
			
			public String getRemoteAddress() {
				return "internal";
			}
			
			public String getOperation() {
				return "internal";
			}
		};
		return d;
	}
	public static void setThreadUserName(IEventSessionDescription user){
		username.set(user);
	}
}
