/*
 * Describes one reflective method call as a monitored action, named by the action type and the
 * method name, with each argument reduced to a short string. Arrays, maps and collections appear
 * only as their size. Any other object appears as its simple class name and its toString, where a
 * default identity string is cut down to its "@hash" part and a long String is truncated and
 * quoted.
 */
package com.garnolor.rdm.monitoring.impl;

import com.garnolor.rdm.monitoring.common.AbstractMonitoredAction;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Tracks call of a service method 
 */
public class RdmMonitoredMethodAction extends AbstractMonitoredAction {
	private static final String NULL_DESC="<null>";
	
	/**
	 * @param actionType - part of role description e.g. Service
	 * @param m - method
	 * @param args - arguments
	 * @param username - threadUserName or empty
	 */
	public RdmMonitoredMethodAction(String actionType,Method m,Object[] args, String username) {
		// The role is the two-element array of action type and method name.
		super(new String[] {actionType,m.getName()},makeArgsList(m,args),username);
	}

	private static List<String> makeArgsList(Method m,Object[] args){
		List<String> out=new ArrayList<String>();
		// Any Throwable from an argument's toString is swallowed, so the list keeps only the
		// entries built before it.
		try{
			// A call with no parameters arrives with null args and yields an empty list.
			if (args!=null){
				for (Object o : args) {
					String cls="";
					String val="";
					if (o == null){
						out.add(NULL_DESC);
					}else
					if (o.getClass().isArray()){
						// For example, a byte array of length 16 gives "byte[16]", and an
						// Object[][] of length 2 gives "Object[][2]".
						String cType=o.getClass().getComponentType().getSimpleName();
						int size=Array.getLength(o);
						out.add(cType+"["+size+"]");
					} else
					if (o instanceof Map){
						Map<?, ?> map = (Map<?, ?>) o;
						out.add("Map["+map.size()+"]");
					} else
					if (o instanceof Collection){
						Collection<?> c = (Collection<?>) o;
						// For example, an ArrayList of three elements gives
						// "Collection<ArrayList>[3]".
						out.add("Collection<"+c.getClass().getSimpleName()+">["+c.size()+"]");
					} else
					{
						cls=o.getClass().getSimpleName();
						val=o.toString();
						if (val!=null){
							String objectId = isObjectId(o.getClass().getName(), val);
							if (objectId!=null){
								val=objectId;
							} else if (o instanceof String) {
								// Strings longer than 64 characters keep 61 characters plus "...",
								// so they are exactly 64 characters before the quotes are added.
								if (val.length()>64) val= val.substring(0,61) +"...";
								val="'"+val+"'";
							}								
						} else {
							val=NULL_DESC;
						}
						out.add(cls+"="+val);
					}
				}
			}
		} catch (Throwable e){
			// error case
		}
		return out;
	}

	private static String isObjectId(String className,String value){
		if (value==null) return null;
		if ((value.startsWith(className)) &&
			(value.indexOf('@')>0)){
			return value.substring(value.indexOf('@'));
		}
		return null;
	}
}
