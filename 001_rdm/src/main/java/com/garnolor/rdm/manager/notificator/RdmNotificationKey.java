/*
 * An IRdmNotificationKey whose child keys can be added after construction. getChildKeys returns a
 * new list on each call, so callers that change it leave the key's own list alone.
 */
package com.garnolor.rdm.manager.notificator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmNotificationKey implements IRdmNotificationKey {
	
	private final String name;
	private final Object object;
	private final List<RdmNotificationKey> childKeys = new ArrayList<>();
	
	public RdmNotificationKey(String name, Object object) {
		super();
		this.name = name;
		this.object = object;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Object getObject() {
		return object;
	}
	
	/**
	 * Children keep insertion order, and duplicates are allowed.
	 */
	public void addChildKey(RdmNotificationKey childKey) {
		childKeys.add(childKey);
	}

	@Override
	public Collection<IRdmNotificationKey> getChildKeys() {
		List<IRdmNotificationKey> copy = new ArrayList<>(childKeys.size());
		copy.addAll(this.childKeys);
		return copy;
	}

}
