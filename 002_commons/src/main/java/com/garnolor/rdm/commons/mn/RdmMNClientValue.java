/*
 * Keeps the parent side of an M:N reference as two parallel sequences: the ids in an
 * RdmMNReferencesType and a CSV string of serialized primary keys, where the n-th key belongs to
 * the n-th id. add and delete parse the CSV, check that both have equal length, change both
 * together and join the CSV again. add also re-sorts both sequences by key text, so the id order
 * always follows the key order.
 */
package com.garnolor.rdm.commons.mn;

import com.garnolor.mdm.gwt.csv.GwtCsvUtils;
import com.garnolor.mdm.shared.sql.RdmMNReferencesType;
import com.garnolor.rdm.commons.client.data.RdmIdTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * M:N structure for persisting.
 * 
 */
public class RdmMNClientValue {

	public RdmMNReferencesType getIds() {
		return ids;
	}

	public String getSerializedValue() {
		return serializedValue;
	}

	/**
	 * Empty ids with an empty string is the consistent starting state: parse turns it into an
	 * empty list, matching zero ids.
	 */
	private RdmMNReferencesType ids = new RdmMNReferencesType();
	private String serializedValue = "";

	public RdmMNClientValue() {
	}

	public RdmMNClientValue(RdmMNReferencesType ids, String serializedValue) {
		// Null arguments become the empty state; the two arguments are not checked against each
		// other here, so a mismatch only shows up at the next consistency check.
		this.serializedValue = serializedValue == null ? "" : serializedValue;
		this.ids = ids == null ? new RdmMNReferencesType() : ids;
	}

	/***
	 * Constructor filling the value from the given parent rows
	 * 
	 * @param rows
	 *            parent rows to add
	 */
	public RdmMNClientValue(Collection<? extends IRdmMNParentRow> rows) {
		if (rows == null) {
			return;
		}
		add(rows);
	}

	/**
	 * Deletes the id and the CSV entry at the same position, counting positions while iterating
	 * getIds, so it relies on that order matching the CSV order; a gid that is not stored leaves
	 * both unchanged.
	 */
	private static void remove(Long gid, RdmMNReferencesType ids,
			List<String> currentSerializedValues) {

		int i = 0;
		for (Long gidInIds : ids.getIds()) {
			if (gid.equals(gidInIds)) {
				// perform remove
				ids.delete(new RdmMNReferencesType(Collections.singleton(gid)));
				currentSerializedValues.remove(i);
				break;
			}
			i++;
		}

	}

	/**
	 * Returns the parsed keys ready for change, or null when there is nothing to do; for example
	 * ids [5,7] with the serialized value "a" (one entry) is reset to empty, and the requested add
	 * or delete is dropped.
	 */
	private List<String> checkWriteOperation(Collection<? extends IRdmMNParentRow> rows) {
		if (rows == null || rows.size() == 0) {
			return null;
		}

		List<String> currentSerializedValues = parse(getSerializedValue());

		if (!checkConsistency(currentSerializedValues, getIds())) {
			// inconsistent state is reset
			serializedValue = "";
			ids = new RdmMNReferencesType();
			return null;
		}

		return currentSerializedValues;
	}

	/**
	 * Pairs each key with the id at the same position, e.g. "a,b" with ids [5,7] gives
	 * (a,5),(b,7); the count check before it keeps the id iterator from running out.
	 */
	public List<RdmMNClientIdSerializedValue> checkConsistency1() {
		List<String> serializedValues = checkConsistency();
		if (serializedValues == null) {
			return null;
		}
		List<RdmMNClientIdSerializedValue> values = new ArrayList<>();
		Iterator<Long> idsIt = getIds().getIds().iterator();
		for (String sv : serializedValues) {
			values.add(new RdmMNClientIdSerializedValue(sv, idsIt.next()));   
		}

		return values;
	}

	/**
	 * Read-only variant: unlike checkWriteOperation, an inconsistent state is reported as null but
	 * not reset.
	 */
	public List<String> checkConsistency() {
		List<String> currentSerializedValues = parse(getSerializedValue());

		if (!checkConsistency(currentSerializedValues, getIds())) {
			return null;
		}

		return currentSerializedValues;
	}

	/***
	 * class for holding value in proper position for further processing
	 * 
	 *
	 */
	public static class RdmMNClientIdSerializedValue {
		private final String value;
		private final Long id;
		

		public String getValue() {
			return value;
		}

		public Long getId() {
			return id;
		}

		/**
		 * Splits this single entry with the same CSV splitter used on the whole serialized value.
		 */
		public Collection<String> parse() {
			return GwtCsvUtils.split(value);
		}

		public RdmMNClientIdSerializedValue(String value, Long id) {
			super();
			this.value = value;
			this.id = id;
		}

	}
	
	
	public void delete(Collection<? extends IRdmMNParentRow> rows) {
		List<String> currentSerializedValues = checkWriteOperation(rows);

		if (currentSerializedValues == null) {
			return;
		}

		// Rows whose gid is not stored are skipped by remove.
		for (IRdmMNParentRow r : rows) {
			remove(RdmIdTO.toLong(r.getGid()), getIds(), currentSerializedValues);
		}

		setSerializedValue(currentSerializedValues);
	}

	private void setSerializedValue(List<String> currentSerializedValues) {
		serializedValue = GwtCsvUtils.join(currentSerializedValues);
	}

	private static boolean checkConsistency(List<String> currentSerializedValues,
			RdmMNReferencesType ids) {
		return currentSerializedValues.size() == ids.size();
	}

	/**
	 * add rows
	 * 
	 * @param rows
	 *            parent rows to add
	 */
	public void add(Collection<? extends IRdmMNParentRow> rows) {
		List<String> currentSerializedValues = checkWriteOperation(rows);
		if (currentSerializedValues == null) {
			return;
		}

		// Rows are merged one at a time, so both lists are re-sorted after each row, and a later
		// row with the same gid overwrites the key set by an earlier one.
		for (IRdmMNParentRow r : rows) {
			add(RdmIdTO.toLong(r.getGid()), getIds(), currentSerializedValues,
					r.getSerializedPrimaryKeyValue());
		}

		setSerializedValue(currentSerializedValues);

	}

	public interface IRdmMNParentRow {
		String getSerializedPrimaryKeyValue();
		RdmIdTO getGid();
	}

	private static class StringIdPair {
		private String s;
		private final Long id;

		StringIdPair(String s, Long id) {
			super();
			this.s = s;
			this.id = id;

		}

	}

	/**
	 * Zips ids with keys into pairs, replaces the key of a matching gid or appends a new pair,
	 * then sorts the pairs and writes them back to both lists. Example: ids [5,7], keys [b,d],
	 * adding gid 9 with key c gives keys [b,c,d] and ids [5,9,7]. A null gid skips the merge and
	 * only sorts.
	 */
	private static void add(Long gid, RdmMNReferencesType ids, List<String> currentSerializedValues,
			String serializedPrimaryKeyValue) {
		List<StringIdPair> idStrings = new ArrayList<>();
		Iterator<String> sit = currentSerializedValues.iterator();
		for (Long id : ids.getIds()) {
			idStrings.add(new StringIdPair(sit.next(), id));
		}

		if (gid != null) {
			// it is new record or edit of old one
			boolean found = false;
			for (StringIdPair gidInIds : idStrings) {
				if (gid.equals(gidInIds.id)) {
					// perform edit
					gidInIds.s = serializedPrimaryKeyValue;
					found = true;
					break;
				}
			}

			if (!found) {
				// perform add
				if (ids.getIds().contains(gid)) {
					remove(gid, ids, currentSerializedValues);
				}
				idStrings.add(new StringIdPair(serializedPrimaryKeyValue, gid));
			}

		}
		// sort the values
		Collections.sort(idStrings, new Comparator<StringIdPair>() {
			@Override
			public int compare(StringIdPair o1, StringIdPair o2) {
				return o1.s.compareTo(o2.s);
			}
		});

		// The list is refilled in place because the caller joins this same list afterwards;
		// ids.set then replaces the id order to match it.
		currentSerializedValues.clear();
		List<Long> sortedIds = new ArrayList<>();
		for (StringIdPair v : idStrings) {
			sortedIds.add(v.id);
			currentSerializedValues.add(v.s);
		}

		ids.set(sortedIds);
	}

	/**
	 * Null or empty input yields a new empty list; split output is copied into an ArrayList so
	 * that remove, clear and add can change it.
	 */
	private static List<String> parse(String value) {
		if (value == null || "".equals(value)) {
			return new ArrayList<>();
		}
		List<String> list = new ArrayList<>();
		list.addAll(GwtCsvUtils.split(value));
		return list;
	}

	/**
	 * Sorts the stored values by their serialized key
	 * 
	 */
	public void sort() {
		// Passing a null gid makes the merge only re-sort; an inconsistent state is left as it is.
		List<String> parsedValue = checkConsistency();
		if (parsedValue != null) {
			add(null, getIds(), parsedValue, null);
			setSerializedValue(parsedValue);
		}

	}

}
