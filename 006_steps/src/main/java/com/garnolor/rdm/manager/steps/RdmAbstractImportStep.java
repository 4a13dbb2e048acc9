/*
 * Shared configuration for steps that import rows into an RDM table. It declares the "in" endpoint
 * and the "err" endpoint, the required target table name and the column-mapping validation that
 * concrete import steps call with their own mappings. The constructor passes false to the parent,
 * so the parameters endpoint is not mandatory for import steps. getEndpoints returns in and err
 * through the URL config instance, which may add the parameters endpoint in front of them.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class for import steps into RDM.
 */
public abstract class RdmAbstractImportStep extends RdmAbstractWithParametersStep {

    private static final String ERR = "err";

    /**
     * Column names in the err record format; the import instance's error writer fills these for
     * each rejected line the server returns.
     */
    protected static final String LINE_NO_COLUMN = "lineNo";
    protected static final String ERROR_COLUMN = "error";

    protected static final String IN = "in";

    protected final EndPoint in = new EndPoint(this, IN, true, false, 1);
    protected final EndPoint err = new EndPoint(this, ERR, false, false, 0);

    protected String tablename;

    /**
     * Super call.
     *
     * @param name    user-friendly name
     * @param repoUrl url name of the step used in RDM request
     */
    protected RdmAbstractImportStep(String name, String repoUrl) {
        // False marks the parameters endpoint as optional for every import step.
        super(name, repoUrl, false);
    }

    @Required
    @DisplayPriority(priority = 40)
    @DisplayName("rdm.tablename_property")
    @PropertyCategory("propertyCategory.parameters")
    public String getTablename() {
        return tablename;
    }

    /**
     * Runs the base validation first; a null mapping array skips the column checks. Each mapping
     * is checked against the input record format, and a repeated name is reported at the repeat's
     * own index. For example, names [a, b, a] give one error at index 2, because HashSet.add
     * returns false only on the second "a".
     */
    protected void validateStep(IValidationContext vma, RdmStepColumnMapping[] columns, PathContext columnsPath) {
        super.validateStep(vma);
        if (columns == null) {
            return;
        }
        final Set<String> columnNames = new HashSet<>();
        int i = 0;
        for (RdmStepColumnMapping c : columns) {
            final PathContext columnPath = columnsPath.addIndex(i);
            if (!columnNames.add(c.getName())) {
                vma.addMessage(Severity.ERROR, "rdm.unique_error", new Object[]{}, columnPath.toString());
            }
            c.validate(vma, columnPath, in.getRecordFormat());
            // The index grows for every mapping, duplicates included, so each path index matches
            // the array position.
            i++;
        }
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Returns all endpoints of current step
     *
     * @return step endpoints
     */
    @Override
    public EndPoint[] getEndpoints() {
        // With no URL config instance this returns [in, err]; otherwise the instance decides
        // whether the parameters endpoint is added.
        return getEndpointsArr(in, err);
    }
}
