// Replacement for the expression library's SimpleObjectSource: an unnamed input source over a
// SimpleObjectFormat.
package com.garnolor.dqc.expressions.model.data;

/**
 * Unnamed input source; as the default source its attributes are addressed by plain name.
 */
public class SimpleObjectSource implements IObjectSource {

    private final SimpleObjectFormat format;

    public SimpleObjectSource(SimpleObjectFormat format) {
        this.format = format;
    }

    @Override
    public SimpleObjectFormat getRecordFormat() {
        return format;
    }

    @Override
    public String getSourceIdentificationName() {
        return null;
    }

    @Override
    public boolean isInput() {
        return true;
    }
}
