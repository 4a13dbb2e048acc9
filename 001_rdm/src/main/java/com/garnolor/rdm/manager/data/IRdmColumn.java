/*
 * Contract for a column of an entity. Besides data set column and base column behaviour, it
 * reports relationship and lookup details, flags such as required, read-only and generated, and
 * domain metadata. It computes default values, reads a value from a natural-columns provider, and
 * builds an RdmField for a row. Being Comparable lets columns be sorted. The nested pair links a
 * parent column with a child column for a relation.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base interface for columns of an entity.
 */
public interface IRdmColumn  extends IRdmDataSetColumn, IRdmBaseColumn, Comparable<IRdmColumn> {

	
	RdmLookupType getLookupType();
	
	public String get1NParentTableName();

	public RdmMNRelationship getMnRelationship();

	public Collection<RdmParentChildColumnPair> getRelationParentChildColumns();

	public RdmTable getTable();

	public boolean hasDefaultOrGeneratedValue();

	public boolean isGenerated();

	public boolean isReadOnly();

	public boolean isRequired();
	
	public String getDomainName();
	
	public IRdmColumn getLovColumn();
	
	/**
	 * The context passes data such as the username to default value computation.
	 */
	public Object getDefaultValue(IRdmDefaultValueContext context);
	
    public Long getDefaultFkValue(RdmSession session, IRdmDefaultValueContext context);
    
    String getEntityName();
    
   	int getDomainColumnSize();
   	
    String getDescription();
    
    public Collection<String> getAffectingColumnNames();
    
	void setValueToRootTable(RdmSaveField saveField,
			Map<IRdmTableNaturalColumn, RdmSaveField> saveFieldsByColumn);
	
	public Object getValue(IRdmNaturalColumnsValuesProvider valuesProvider);
	
	/**
	 * The flag chooses between the row's visible and hidden value; messages for the column come
	 * from the given list.
	 */
	public RdmField createField(IRdmRow row, boolean getHiddenValue, List<RdmValidationColumnMessageBean> validationMessages);

	public Rdm1NRelationship getRelationship();

	/**
	 * Plain mutable holder; getters return whatever was last set, including null.
	 */
	class RdmParentChildColumnPair {

		private IRdmColumn parentColumn;
		private IRdmColumn childColumn;

		public IRdmColumn getParentColumn() {
			return parentColumn;
		}

		public void setParentColumn(IRdmColumn parentColumnName) {
			this.parentColumn = parentColumnName;
		}

		public IRdmColumn getChildColumn() {
			return childColumn;
		}

		public void setChildColumn(IRdmColumn childColumnName) {
			this.childColumn = childColumnName;
		}

		/**
		 * Leaves both columns null until the setters are called.
		 */
		public RdmParentChildColumnPair() {
		}

		public RdmParentChildColumnPair(IRdmColumn parentColumnName, IRdmColumn childColumnName) {
			this.parentColumn = parentColumnName;
			this.childColumn = childColumnName;
		}
	}
}
