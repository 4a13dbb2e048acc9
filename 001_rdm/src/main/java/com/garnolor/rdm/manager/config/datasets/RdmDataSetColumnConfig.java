package com.garnolor.rdm.manager.config.datasets;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

/**
 * A column of a data set: its name in the data set, the name of the column in the source it is
 * read from, and its type. The rest is presentation.
 */
public class RdmDataSetColumnConfig {

    private String name;

    private String sourceName;

    private String label;

    private RdmColumnType type;

    private String format;

    private String description;

    /**
     * Name of a value presenter of the model, or null.
     */
    private String valuePresenter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getLabel() {
        // Falls back to the name when no label is set.
        return label == null ? name : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RdmColumnType getType() {
        return type;
    }

    public void setType(RdmColumnType type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValuePresenter() {
        return valuePresenter;
    }

    public void setValuePresenter(String valuePresenter) {
        this.valuePresenter = valuePresenter;
    }

    /**
     * Name, source name and type are required; every missing one is reported.
     */
    public void validate(ISimpleServerMessageReporter messageReporter) {
        if (name == null) {
            messageReporter.error("Attribute name of data set column required.");
        }

        if (sourceName == null) {
            messageReporter.error("Attribute sourceName of data set column '" + name + "' required.");
        }

        if (type == null) {
            messageReporter.error("Attribute type of data set column '" + name + "' required.");
        }
    }
}
