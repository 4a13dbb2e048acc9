// Replacement for the expression library's SimpleObjectSourceProvider: sources given as an array,
// the first being the default one.
package com.garnolor.dqc.expressions.model.data;

import java.util.Objects;

/**
 * Sources in array order: the order of a source is its index, the default source is the first, and
 * a null name means the default source.
 */
public class SimpleObjectSourceProvider implements IObjectSourceProvider {

    private final IObjectSource[] sources;

    public SimpleObjectSourceProvider(IObjectSource[] sources) {
        this.sources = sources;
    }

    @Override
    public IObjectSource getDefaultSource() {
        return sources.length == 0 ? null : sources[0];
    }

    @Override
    public IObjectSource getSource(String name) {
        int order = getSourceOrder(name);
        return order < 0 ? null : sources[order];
    }

    /**
     * @return index of the source, -1 when no source has that name
     */
    @Override
    public int getSourceOrder(String name) {
        if (name == null) {
            return sources.length == 0 ? -1 : 0;
        }
        for (int i = 0; i < sources.length; i++) {
            if (Objects.equals(name, sources[i].getSourceIdentificationName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IObjectSource[] getSources() {
        return sources;
    }
}
