package com.garnolor.rdm.monitoring.utils;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utilities for Rdm Monitoring. Also format of unified logs.
 */
public class RdmMonitoringUtils {
	private static final String NULL_DESC="<null>";
	
	private static final ThreadSafeSimpleDateFormat dateFormat=new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * if toString already gives the object id, return simple class name with it. Otherwise toString and hashcode 
	 */
	public static String getObjectNameWithHash(Object o) {
		// Null input gives null, not a string.
		if (o==null) return null;
		String className=o.getClass().getName();
		String toString = o.toString();
		// "java.lang.Object@1b6d3586" becomes "Object@1b6d3586"; any other text gets its hash
		// appended, e.g. "abc" becomes "abc@" followed by its hash in hex.
		String objectId = isObjectId(className, toString);
		if (objectId!=null){
			return o.getClass().getSimpleName()+objectId;
		} else 
		return toString+"@"+Integer.toHexString(o.hashCode());
	}

	/**
	 * Formats date as yyyy-MM-dd HH:mm:ss.SSS, empty for null
	 */
	public static String formatUsDate(Date date){
		return date!=null ? dateFormat.format(date) : "";
	}
	
	/**
	 * Makes path leading to point. Skips the given number of stack levels. First element is thread id, next lower abstraction levels and verbose method names
	 */
	public static String [] collectPath(int skipLevels){
		StringBuilder sb=new StringBuilder();
		List<String> path=new ArrayList<String>();
		int skip=skipLevels;
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) 
			if (skip>0){
				skip--;
			} else {
				sb.setLength(0);
				String name = ste.getClassName();
				int idx=name.lastIndexOf(".");
				// Keeps only the simple class name, e.g. "RdmService.save[42]".
				if (idx>0) name = name.substring(idx+1);
				sb.append(name).append(".").append(ste.getMethodName()).append("[").append(ste.getLineNumber()).append("]");
				// Inserting at index 0 reverses the stack, so the outermost caller comes first and
				// the innermost kept frame comes last.
				path.add(0,sb.toString());
			}
		// Added last so the thread entry always ends up at index 0.
		path.add(0, "Thread@"+Integer.toHexString(Thread.currentThread().hashCode()));
		return path.toArray(new String [0]);
	}	
	
	/**
	 * method args to String for verbosing method name. filters collections, maps, Strings, truncates very long args.
	 */
	public static List<String> argsToStrings(Method m,Object[] args){
		List<String> out=new ArrayList<String>();
		try{
			// A null args array throws here; the catch then returns an empty list.
			for (Object o : args) {
				String cls="";
				String val="";
				if (o==null){
					out.add(NULL_DESC);
				}else
				if (o.getClass().isArray()){
					// for array we print only length 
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
							// Long strings keep 61 characters plus "...", so at most 64 characters
							// go inside the quotes.
							if (val.length()>64) val= val.substring(0,61) +"...";
							val="'"+val+"'";
						}								
					} else {
						val=NULL_DESC;
					}
					out.add(cls+"="+val);
				}
			}
		} catch (Throwable e){
			// error case
		}
		return out;
	}
	
	/**
	 * Returns the part from '@' on only when the text starts with the full class name, which is
	 * the default Object.toString form; otherwise returns null.
	 */
	private static String isObjectId(String className,String value){
		if (value==null) return null;
		if ((value.startsWith(className)) &&
			(value.indexOf('@')>0)){
			return value.substring(value.indexOf('@'));
		}
		return null;
	}
}
