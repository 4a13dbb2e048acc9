/*
 * Carries the outcome of a data import: an optional overall error message and a list of per-table
 * entries, each collecting line-numbered error messages. Builders call addTable to create and
 * register a table entry, then call addLineError on the returned entry. Neither method checks for
 * duplicate table names or line numbers.
 */
package com.garnolor.rdm.commons.steps.to;

import java.util.ArrayList;
import java.util.List;

public class RdmImportDataResultTO {

  public static class RdmImportTableTO {
    private String name;
    private List<RdmErrorLineTO> lineErrors = new ArrayList<>();

    public RdmImportTableTO() {
      super();
    }

    public RdmImportTableTO(String name) {
      this.name = name;
    }

    public List<RdmErrorLineTO> getLineErrors() {
      return lineErrors;
    }

    public void setLineErrors(List<RdmErrorLineTO> lineErrors) {
      this.lineErrors = lineErrors;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
    
    /**
     * Appends to the current list, so after setLineErrors(null) this throws NullPointerException;
     * for example, addLineError(5, "bad") adds one entry with lineNo 5 and error "bad".
     */
    public void addLineError(int lineNo, String msg) {
      lineErrors.add(new RdmErrorLineTO(lineNo, msg));
    }
  }

  public static class RdmErrorLineTO {
    private String error;
    private int lineNo;
    
    public RdmErrorLineTO() {
      super();
    }

    public RdmErrorLineTO(int lineNo, String msg) {
      this.lineNo = lineNo;
      this.error = msg;
    }

    public String getError() {
      return error;
    }

    public void setError(String error) {
      this.error = error;
    }

    public int getLineNo() {
      return lineNo;
    }

    public void setLineNo(int lineNo) {
      this.lineNo = lineNo;
    }
  }

  private String error;
  private List<RdmImportTableTO> tables = new ArrayList<>();

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
  
  /**
   * The returned entry is already in tables, so line errors added to it later are visible through
   * getTables; after setTables(null) this throws NullPointerException.
   */
  public RdmImportTableTO addTable(String name) {
    RdmImportTableTO t = new RdmImportTableTO(name);
    tables.add(t);
    return t;
  }

  public List<RdmImportTableTO> getTables() {
    return tables;
  }

  public void setTables(List<RdmImportTableTO> tables) {
    this.tables = tables;
  }

}
