/*
 * One entry of a category, which refers to a subcategory, table, view, data set or hierarchy
 * through one of five fields. The first non-null field, taken in a fixed order, decides equality,
 * hashing and the text description. Validation checks each reference that is set and confirms that
 * named tables, views and data sets exist in the arrays passed in. Subcategories validate
 * recursively with the same arrays.
 */
package com.garnolor.rdm.manager.config.category;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.RdmEntityConfig;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;

/**
 * Item or subcategory of category config.
 */
public class RdmCategoryItemConfig {

  private RdmCategoryItemCategoryConfig category;

  private RdmTableItemCategoryConfig table;

  private RdmViewItemCategoryConfig view;

  private RdmDataSetItemCategoryConfig dataSet;

  private RdmHierarchyItemCategoryConfig hierarchy;

  public RdmCategoryItemConfig() {
  }

  /**
   * @return the category
   */
  public RdmCategoryItemCategoryConfig getCategory() {
    return category;
  }

  /**
   * @param category the category to set
   */
  public void setCategory(RdmCategoryItemCategoryConfig category) {
    this.category = category;
  }

  /**
   * @return the table
   */
  public RdmTableItemCategoryConfig getTable() {
    return table;
  }

  /**
   * @param table the table to set
   */
  public void setTable(RdmTableItemCategoryConfig table) {
    this.table = table;
  }

  /**
   * @return the view
   */
  public RdmViewItemCategoryConfig getView() {
    return view;
  }

  /**
   * @param view the view to set
   */
  public void setView(RdmViewItemCategoryConfig view) {
    this.view = view;
  }

  /**
   * @return the hierarchy
   */
  public RdmHierarchyItemCategoryConfig getHierarchy() {
    return hierarchy;
  }

  /**
   * @param hierarchy the hierarchy to set
   */
  public void setHierarchy(RdmHierarchyItemCategoryConfig hierarchy) {
    this.hierarchy = hierarchy;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RdmCategoryItemConfig)) {
      return false;
    }

    RdmCategoryItemConfig o = (RdmCategoryItemConfig)obj;

    // Fields are checked in the order category, table, view, data set, hierarchy, and only the
    // first non-null field of this item is compared. So an item whose table matches is equal even
    // if the other item also sets a view. With no field set, the result is false.
    if (category != null) {
      return category.equals(o.category);
    }
    if (table != null) {
      return table.equals(o.table);
    }
    if (view != null) {
      return view.equals(o.view);
    }
    if (dataSet != null) {
      return dataSet.equals(o.dataSet);
    }
    if (hierarchy != null) {
      return hierarchy.equals(o.hierarchy);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Follows the same field order as equals; with no field set, the identity hash from Object is
    // used.
    if (category != null) {
      return category.hashCode();
    }
    if (table != null) {
      return table.hashCode();
    }
    if (view != null) {
      return view.hashCode();
    }
    if (dataSet != null) {
      return dataSet.hashCode();
    }
    if (hierarchy != null) {
      return hierarchy.hashCode();
    }
    return super.hashCode();
  }

  @Override
  public String toString() {
    // Here hierarchy is checked before data set. The text gives the kind, the quoted name and the
    // label, and the parent category uses it in its duplicate messages.
    if (category != null) {
      return createDesc("category", category.getName(), category.getLabel());
    }
    if (table != null) {
      return createDesc("Table", table.getName(), table.getLabel());
    }
    if (view != null) {
      return createDesc("View", view.getName(), view.getLabel());
    }
    if (hierarchy != null) {
      return createDesc("Hierarchy", hierarchy.getName(), hierarchy.getLabel());
    }
    if (dataSet != null) {
      return createDesc("Data set", dataSet.getName(), dataSet.getLabel());
    }
    return super.toString();
  }

  /**
   * Builds, for example, Table: 'orders'/'Orders', or Table: 'orders'/<null> when the label is
   * null; a null name prints as 'null'.
   */
  private String createDesc(String object, String name, String label) {
    StringBuilder sb = new StringBuilder();
    sb.append(object).append(": ").append("'").append(name).append("'/");
    if (label != null) {
      sb.append("'").append(label).append("'");
    } else {
      sb.append("<null>");
    }
    return sb.toString();
  }

  public void validate(RdmEntityConfig[] entities, RdmViewConfig[] views,
                       ISimpleServerMessageReporter reporter, RdmDataSetConfig[] dataSets) {
    // Each reference that is set is validated on its own and then looked up by name in the
    // matching array. A table missing from entities adds one error but does not stop the remaining
    // checks.
    if (table != null) {
      table.validate();
      
      // check existence of table in model
      findEntity(entities, reporter);
    }

    if (view != null) {
      view.validate();
      //check view existence
      findView(views, reporter);
    }

    if (dataSet != null) {
      dataSet.validate();
      //check dataset existence
      findDataSet(dataSets, reporter);
    }

    // Subcategories receive the same entities, views and data sets, so references at any depth are
    // checked against the same arrays.
    if (category != null) {
      //sub category
      category.validate(entities, views, reporter, dataSets);
    }

  }

  /**
   * Linear scan comparing the table name with each entity name. The first match returns silently,
   * and a 'not found' error is reported only when none matches.
   */
  private void findEntity(RdmEntityConfig[] entities, ISimpleServerMessageReporter reporter) {
    for (RdmEntityConfig e : entities) {
      if (table.getName().equals(e.getName())) {
        return;
      }
    }
    // not found
    reporter.error("Table '" + table.getName() + "' not found.");
  }

  /**
   * Same scan as findEntity, over view names.
   */
  private void findView(RdmViewConfig[] entities, ISimpleServerMessageReporter reporter) {
    for (RdmViewConfig e : entities) {
      if (view.getName().equals(e.getName())) {
        return;
      }
    }
    // not found
    reporter.error("View '" + view.getName() + "' not found.");
  }

  /**
   * Same scan over data set names; an empty array always yields the error.
   */
  private void findDataSet(RdmDataSetConfig[] entities, ISimpleServerMessageReporter reporter) {
    for (RdmDataSetConfig e : entities) {
      if (dataSet.getName().equals(e.getName())) {
        return;
      }
    }
    // not found
    reporter.error("Data set '" + dataSet.getName() + "' not found.");
  }

  public RdmDataSetItemCategoryConfig getDataSet() {
    return dataSet;
  }

  public void setDataSet(RdmDataSetItemCategoryConfig dataSet) {
    this.dataSet = dataSet;
  }
}
