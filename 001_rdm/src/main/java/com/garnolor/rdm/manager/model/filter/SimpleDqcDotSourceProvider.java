/*
 * Gives exactly one input source that carries the record format passed to the constructor,
 * whatever source name is requested. Its identification name is null, and every name gets order 0.
 */
package com.garnolor.rdm.manager.model.filter;

import com.garnolor.dqc.model.elements.data.IDotSource;
import com.garnolor.dqc.model.elements.data.IDotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

public class SimpleDqcDotSourceProvider implements IDotSourceProvider {
    private final IRecordFormat recordFormat;

    public SimpleDqcDotSourceProvider(IRecordFormat recordFormat) {
        super();
        this.recordFormat = recordFormat;
    }

    @Override
    public IDotSource[] getSources() {
        // A new array and a new source object are created on each call, so repeated calls return
        // equal content but not the same instances.
        return new IDotSource[] {new IDotSource() {

            @Override
            public IRecordFormat getRecordFormat() {
                return recordFormat;
            }

            @Override
            public String getSourceIdentificationName() {
                return null;
            }

            @Override
            public boolean isInput() {
                return true;
            }
        }};
    }

    @Override
    public int getSourceOrder(String aName) {
        return 0;
    }

    /**
     * The name is ignored, and the single source is returned for any name.
     */
    @Override
    public IDotSource getSource(String aName) {
        return getSources()[0];
    }

    @Override
    public IDotSource getDefaultSource() {
        return getSources()[0];
    }

}
