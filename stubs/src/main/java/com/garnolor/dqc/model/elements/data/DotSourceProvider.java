// Stand-in of the plan engine's DotSourceProvider: a list of record sources for an expression
// compiler. The engine itself is not part of this project.
package com.garnolor.dqc.model.elements.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Sources in the order they are added; that order is a source's index in an evaluation input.
 */
public class DotSourceProvider implements IDotSourceProvider {

    private final List<IDotSource> sources = new ArrayList<>();

    public DotSourceProvider() {
    }

    public DotSourceProvider(IDotSource[] sources) {
        for (IDotSource s : sources) {
            addSource(s);
        }
    }

    public void addSource(IDotSource source) {
        sources.add(source);
    }

    @Override
    public IDotSource[] getSources() {
        return sources.toArray(new IDotSource[0]);
    }

    /**
     * @return position of the source of that name, -1 when there is none
     */
    @Override
    public int getSourceOrder(String name) {
        for (int i = 0; i < sources.size(); i++) {
            if (Objects.equals(sources.get(i).getSourceIdentificationName(), name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IDotSource getSource(String name) {
        int i = getSourceOrder(name);
        return i < 0 ? null : sources.get(i);
    }

    /**
     * @return the unnamed source; else the only source; else null
     */
    @Override
    public IDotSource getDefaultSource() {
        IDotSource unnamed = getSource(null);
        if (unnamed != null) {
            return unnamed;
        }
        return sources.size() == 1 ? sources.get(0) : null;
    }
}
