/*
 * Counts, per user, how often each object appears under each key name, and follows child keys into
 * nested counts. updateKeyCounts walks a key tree: each key increments the counter for its name
 * and object, and its child keys are counted inside that counter's own nested map.
 * getSummaryObjects exposes one user's counts through IRdmNotificatorSummaryObjects views. The
 * views wrap the live counters, not copies.
 */
package com.garnolor.rdm.manager.notificator;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjects;
import com.garnolor.rdm.manager.notificator.IRdmNotificatorSummaryCreator.IRdmNotificatorSummaryObjectsCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RdmNotificatorSummaryObjects {
	private Map<CaseCapableString, KeysObjectCounts> userToKeyNameToKeyCounts = new HashMap<>();
	
	public IRdmNotificatorSummaryObjects getSummaryObjects(CaseCapableString username) {
		// The username must already have been passed to updateKeyCounts; otherwise this is null
		// and the view's methods throw NullPointerException.
		KeysObjectCounts keyNameToKeyCounts = userToKeyNameToKeyCounts.get(username);
		return new NotificatorObjectsCount(keyNameToKeyCounts);
	}
	
	private static class NotificatorObjectsCount implements IRdmNotificatorSummaryObjects {

		private final KeysObjectCounts keyNameToKeyCounts;

		NotificatorObjectsCount(KeysObjectCounts keyNameToKeyCounts) {
			this.keyNameToKeyCounts = keyNameToKeyCounts;
		}
		@Override
		public Collection<IRdmNotificatorSummaryObjectsCount> getObjectCounts(String key) {
			// An unknown key name gives an empty list, not null.
			ObjectCounts objectCounts = keyNameToKeyCounts.keyNameToKeyCounts.get(key);
			if (objectCounts == null) {
				return new ArrayList<>();
			}
			return objectCounts.getSummaryObjects();
		}

		@Override
		public Collection<String> getKeys() {
			// The map's live key set, so later counting shows up in it.
			return keyNameToKeyCounts.keySet();
		}
		
	}

	/**
	 * Maps key name to per-object counts at one level of the tree; each ObjectCount holds another
	 * of these for the level below.
	 */
	private static class KeysObjectCounts {
		private final Map<String, ObjectCounts> keyNameToKeyCounts = new HashMap<>();

		public Collection<String> keySet() {
			return keyNameToKeyCounts.keySet();
		}

		/**
		 * Creates the per-name map on first use and returns the object's counter, so the caller
		 * can count child keys inside it.
		 */
		public ObjectCount inc(String name, Object object) {
			ObjectCounts objectCounts = keyNameToKeyCounts.get(name);
			if (objectCounts == null) {
				objectCounts = new ObjectCounts();
				keyNameToKeyCounts.put(name, objectCounts);
			}
			return objectCounts.inc(object);
		}
	}
	
	private static class ObjectCount {
		private int count = 0;
		private final Object object;
		private final KeysObjectCounts keyToObjectCounts = new KeysObjectCounts();

		ObjectCount(int count, Object object) {
			this.count = count;
			this.object = object;
		}

		public void inc() {
			count++;
		}
	}

	private static class ObjectCounts {
		private final Map<Object, ObjectCount> counts = new HashMap<>();

		/**
		 * Objects are matched by equals and hashCode. For example, two keys named "a" with the
		 * same object give a count of 2, and their children share one nested map.
		 */
		public ObjectCount inc(Object object) {
			ObjectCount count = counts.get(object);
			if (count == null) {
				count = new ObjectCount(1, object);
			} else {
				count.inc();
			}
			// For an existing counter this stores the same instance again.
			counts.put(object, count);
			return count;
		}

		public Collection<IRdmNotificatorSummaryObjectsCount> getSummaryObjects() {
			Collection<IRdmNotificatorSummaryObjectsCount> notificatorObjectCounts = new ArrayList<>();
			for (ObjectCount oc : counts.values()) {
				notificatorObjectCounts.add(new NotificatorSummaryObjectsCount(oc));
			}
				
			return notificatorObjectCounts;
		}
	}
	
	private static class NotificatorSummaryObjectsCount implements IRdmNotificatorSummaryObjectsCount {
		private final ObjectCount oc;
		
		NotificatorSummaryObjectsCount(ObjectCount oc) {
			this.oc = oc;
		}

		@Override
		public Collection<IRdmNotificatorSummaryObjectsCount> getObjectCounts(String key) {
			ObjectCounts objectCounts = oc.keyToObjectCounts.keyNameToKeyCounts.get(key);
			Collection<IRdmNotificatorSummaryObjectsCount> objectCountsAdapted = new ArrayList<>();
			if (objectCounts != null) {
				for (ObjectCount loc : objectCounts.counts.values()) {
					objectCountsAdapted.add(new NotificatorSummaryObjectsCount(loc));
				}
			}
			return objectCountsAdapted;
		}

		@Override
		public Collection<String> getKeys() {
			return oc.keyToObjectCounts.keySet();
		}

		@Override
		public int getCount() {
			return oc.count;
		}
		
		@Override
		public Object getObject() {
			return oc.object;
		}
	}

	public void updateKeyCounts(Collection<IRdmNotificationKey> keys, CaseCapableString username) {
		KeysObjectCounts objectCounts = userToKeyNameToKeyCounts.get(username);
		if (objectCounts == null) {
			objectCounts = new KeysObjectCounts();
			userToKeyNameToKeyCounts.put(username, objectCounts);
		}
		updateKeyCounts(keys, objectCounts);
	}
	
	private void updateKeyCounts(Collection<IRdmNotificationKey> keys, ObjectCount keyCounts) {
		for (IRdmNotificationKey key : keys) {
			updateKeyCounts(key.getChildKeys(), keyCounts.keyToObjectCounts);
		}
	}
	
	private void updateKeyCounts(Collection<IRdmNotificationKey> keys, KeysObjectCounts keyCounts) {
		for (IRdmNotificationKey key : keys) {
			// For example, key "row" with object r and child "col" with object c gives row → {r:
			// 1, nested col → {c: 1}}.
			updateKeyCounts(key.getChildKeys(), keyCounts.inc(key.getName(), key.getObject()).keyToObjectCounts);
		}
	}
	
	/**
	 * The map's live key set of every user counted so far.
	 */
	public Set<CaseCapableString> getUsernames() {
		return userToKeyNameToKeyCounts.keySet();
	}
}
