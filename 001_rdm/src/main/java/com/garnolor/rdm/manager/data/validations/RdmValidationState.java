/*
 * Copies a validation result bean into mutable collections: global messages into a list, and
 * column messages into a MultiHashMap keyed by column name. Null arrays in the bean are skipped.
 * Each column's messages are first copied into a new list, so the bean's own list is not passed to
 * the map.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RdmValidationState {

    public List<RdmMessageTO> getGlobalMessages() {
        return globalMessages;
    }

    /**
     * Returns whatever the MultiHashMap holds for that column name.
     */
    public List<RdmValidationColumnMessageBean> getColumnMessages(String name) {
        return columnMessages.get(name);
    }

    private final List<RdmMessageTO> globalMessages = new ArrayList<RdmMessageTO>();
    private final MultiHashMap<String, RdmValidationColumnMessageBean> columnMessages = new MultiHashMap<String, RdmValidationColumnMessageBean>();

    public RdmValidationState(RdmValidationResultBean vr) {
        if (vr.getGlobalMessages() != null) {
            globalMessages.addAll(Arrays.asList(vr.getGlobalMessages()));
        }
        if (vr.getColumnMessages() != null) {
            for (RdmValidationColumnMessagesBean cmsgs : vr.getColumnMessages()) {
                // The copy keeps the state independent of later changes to the bean's column list.
                List<RdmValidationColumnMessageBean> copyMsgs = new ArrayList<>();
                copyMsgs.addAll(cmsgs.getMessages());
                columnMessages.putAll(cmsgs.getName(), copyMsgs);
            }
        }
    }


}
