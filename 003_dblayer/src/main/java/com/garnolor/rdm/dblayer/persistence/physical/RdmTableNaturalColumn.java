package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.util.Objects;

/**
 * The column value object. Until the register assigns one, its SQL name is the lowercased name.
 * toString gives the SQL name, so templates print columns as SQL.
 */
public class RdmTableNaturalColumn implements IRdmTableNaturalColumn, IRdmSqlBuilder.IRdmSqlBuilderNamedItem {
	private final String name;
	private final RdmColumnType type;
	private final Integer size;
	private volatile String sqlName;
	private volatile boolean primaryKey;

	public RdmTableNaturalColumn(String name, RdmColumnType type, Integer size) {
		this.name = name;
		this.type = type;
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RdmColumnType getType() {
		return type;
	}

	@Override
	public Integer getDbSizeType() {
		return size;
	}

	@Override
	public String getSqlName() {
		String s = sqlName;
		return s != null ? s : name.toLowerCase();
	}

	/**
	 * @return the SQL name set by the register, or null while there is none
	 */
	public String getAssignedSqlName() {
		return sqlName;
	}

	@Override
	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

	/**
	 * Whether the column is a primary key column of a table it belongs to.
	 */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RdmTableNaturalColumn)) {
			return false;
		}
		RdmTableNaturalColumn c = (RdmTableNaturalColumn) o;
		return name.equals(c.name) && type == c.type && Objects.equals(size, c.size);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, size);
	}

	@Override
	public String toString() {
		return getSqlName();
	}
}
