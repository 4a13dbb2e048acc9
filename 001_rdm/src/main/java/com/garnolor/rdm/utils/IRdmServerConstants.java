/*
 * Holds string identifiers for RDM server components: three for the data panel, workflow and data
 * action menu, and seven for data item kinds such as categories, tables and views.
 */
package com.garnolor.rdm.utils;

/**
 * Shared RDM constants
 */
public interface IRdmServerConstants {

    String COMPONENT_DATA_PANEL = "DATA_SECTION";
    String COMPONENT_WORKFLOW = "WORKFLOW";
    String COMPONENT_DATA_ACTION_MENU = "DATA_MENU_ACTIONS";

    String COMPONENT_DATA_ITEM_CATEGORIES = "CATEGORIES";
    String COMPONENT_DATA_ITEM_TABLES = "TABLES";
    String COMPONENT_DATA_ITEM_VIEWS = "VIEWS";
    String COMPONENT_DATA_ITEM_DATA_SETS = "DATA_SETS";
    String COMPONENT_DATA_ITEM_HIERARCHIES = "HIERARCHIES";
    String COMPONENT_DATA_ITEM_PROBLEMS = "PROBLEMS";
    String COMPONENT_DATA_ITEM_MOST_USED = "MOST_USED";

}
