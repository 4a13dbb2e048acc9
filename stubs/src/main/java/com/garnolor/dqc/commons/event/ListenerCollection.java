// Replacement for the dqc-commons library type com.garnolor.dqc.commons.event.ListenerCollection.
package com.garnolor.dqc.commons.event;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one interface type and a proxy of that interface that passes every call on to
 * each listener, in the order they were added. Listeners may be added and removed while a call
 * is passed on; the call reaches those present when it started. An exception of a listener stops
 * the call and reaches the caller.
 *
 * @param <L> listener interface
 */
public class ListenerCollection<L> {

    private final Class<L> listenerType;
    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private final L proxy;

    public ListenerCollection(Class<L> listenerType) {
        this.listenerType = listenerType;
        this.proxy = listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
                new Multicaster()));
    }

    public void addListener(L listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    /**
     * @return an implementation of the listener interface that calls every listener
     */
    public L getProxy() {
        return proxy;
    }

    private class Multicaster implements InvocationHandler {
        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return "ListenerCollection<" + listenerType.getName() + ">" + listeners;
                }
            }
            Object result = null;
            for (L l : listeners) {
                try {
                    result = method.invoke(l, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return result != null || !method.getReturnType().isPrimitive() ? result : defaultValue(method.getReturnType());
        }
    }

    /**
     * The zero value of a primitive return type, for calls that reached no listener.
     */
    private static Object defaultValue(Class<?> type) {
        return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
    }
}
