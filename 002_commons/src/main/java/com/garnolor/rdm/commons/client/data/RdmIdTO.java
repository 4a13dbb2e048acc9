package com.garnolor.rdm.commons.client.data;

import com.garnolor.mdm.gwt.csv.GwtCsvUtils;
import com.garnolor.rdm.commons.utils.RdmByteUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Class representing RDM ID internally as array of bytes.
 */
public class RdmIdTO implements Serializable {

	/**
	 * An empty array stands for a null id (see fromLong); null data is handled the same way by
	 * serializeRemove and toLong.
	 */
	private byte[] data;

	public byte[] getData() { return this.data; }

	public void setData(final byte[] data) { this.data = data; }

	/**
	 * Null or empty data gives null rather than a string, so a null id round-trips through
	 * deserializeRemove.
	 */
	public String serializeRemove() {
		try {
			if (data == null || data.length == 0) {
				return null;
			}
			return Long.valueOf(RdmByteUtil.byteArrayToLong(data)).toString();
		} catch (NumberFormatException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null and empty strings give null, not an id with empty data; non-numeric text makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static RdmIdTO deserializeRemove(final String s) {
		if (s == null || "".equals(s)) {
			return null;
		}
		final RdmIdTO id = new RdmIdTO();
		id.setData(RdmByteUtil.longToByteArray(Long.valueOf(s)));
		return id;
	}

	/**
	 * Converts given id value into new instance of RdmIdTO
	 */
	public static RdmIdTO fromLong(final Long l) {
		final RdmIdTO id = new RdmIdTO();
		if (l == null) {
			id.setData(new byte[0]);
		} else {
			id.setData(RdmByteUtil.longToByteArray(l));
		}
		return id;
	}

	/**
	 * Converts {@link #data} of given <code>idTO</code> into long value.
	 * @param idTO instance of RdmIdTO from which data should be converted to long value
	 * @return long value of a given idTO
	 */
	public static Long toLong(final RdmIdTO idTO) {
		if (idTO == null) {
			return null;
		}
		final byte[] data = idTO.data;
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return RdmByteUtil.byteArrayToLong(data);
		} catch (NumberFormatException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Converts collection of RdmIds into String using GwtCsvUtils
	 * @param ids collection of RdmIds
	 * @return serialized id into String
	 */
	public static String serialize(final Collection<RdmIdTO> ids) {
		if (ids == null) {
			return null;
		}
		// Elements must not be null; an id with empty data adds a null entry to the joined list.
		final Collection<String> idsS = new ArrayList<String>();
		for (final RdmIdTO id: ids) {
			idsS.add(id.serializeRemove());
		}
		return GwtCsvUtils.join(idsS);
	}

	/**
	 * Converts serialized String representation of given ids collection back into RdmIdTO instances.
	 * @param serializedIds serialized id into String
	 * @return collection of RdmIds
	 */
	public static Collection<RdmIdTO> deserialize(final String serializedIds) {
		if (serializedIds == null) {
			return null;
		}
		final Collection<RdmIdTO> ids = new ArrayList<RdmIdTO>();
		// Each entry goes through deserializeRemove, so an empty entry becomes a null element in
		// the result.
		for (final String serializedId: GwtCsvUtils.split(serializedIds)) {
			ids.add(deserializeRemove(serializedId));
		}

		return ids;
	}

	/**
	 * Converts Collection of Long ids into Collection of RdmIdTO instances
	 */
	public static Collection<RdmIdTO> convertIdsTO(final Collection<Long> ids) {
		final Collection<RdmIdTO> idsTO = new ArrayList<RdmIdTO>();
		// ids itself must not be null; null elements become ids with empty data.
		for (final Long id: ids) {
			idsTO.add(RdmIdTO.fromLong(id));
		}
		return idsTO;
	}

	@Override
	public String toString() {
		// String.valueOf turns a null serialization into the text "null".
		return String.valueOf(serializeRemove());
	}

	@Override
	public int hashCode() {
		// Hash and equality compare array contents, so ids built from the same long are equal;
		// null data and empty data are not equal to each other.
		return Arrays.hashCode(this.data);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof RdmIdTO)) {
			return false;
		}
		final RdmIdTO aid = (RdmIdTO) obj;
		return Arrays.equals(aid.data, this.data);
	}
}
