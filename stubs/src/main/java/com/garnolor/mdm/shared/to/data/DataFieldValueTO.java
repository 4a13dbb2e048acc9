// Replacement for the transfer object com.garnolor.mdm.shared.to.data.DataFieldValueTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Typed value of one data field; only the slot matching the field's type is used.
 */
public class DataFieldValueTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Value of a BOOLEAN field.
     */
    private Boolean b;

    /**
     * Value of a DATETIME or DAY field.
     */
    private Date date;

    /**
     * Value of a BIG_DECIMAL field.
     */
    private BigDecimal bd;

    /**
     * Value of an INTEGER field.
     */
    private Integer i;

    /**
     * Value of a LONG or BIG_INTEGER field.
     */
    private BigInteger bi;

    /**
     * Value of a STRING field.
     */
    private String s;

    public Boolean getB() {
        return b;
    }

    public void setB(Boolean b) {
        this.b = b;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getBd() {
        return bd;
    }

    public void setBd(BigDecimal bd) {
        this.bd = bd;
    }

    public Integer getI() {
        return i;
    }

    public void setI(Integer i) {
        this.i = i;
    }

    public BigInteger getBi() {
        return bi;
    }

    public void setBi(BigInteger bi) {
        this.bi = bi;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }
}
