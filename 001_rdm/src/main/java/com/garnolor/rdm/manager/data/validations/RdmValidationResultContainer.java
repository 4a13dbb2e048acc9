/*
 * Accumulates validation messages for one row, identified by gpk: a list of global messages, and a
 * map from column name to that column's message list. Messages arrive through the add methods, the
 * constructor that copies a result bean, or results from a row validator. create() turns the
 * current state into an RdmValidationResultBean. put, putAll and the two create* factories are
 * overridable hooks, and both constructors call the factories, so a subclass's overrides run
 * before the subclass's own fields are initialised. isError is what the row and table containers
 * use to decide whether to keep a container.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;
import com.garnolor.rdm.manager.data.RdmColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdmValidationResultContainer {
    protected List<RdmMessageTO> globalMessages;
    protected Map<String, List<RdmValidationColumnMessageBean>> column2Messages;
    protected final Long gpk;

    public RdmValidationResultContainer(RdmValidationResultBean vr, Long gpk) {
        this.gpk = gpk;
        RdmMessageTO[] globalMessagesArr = vr.getGlobalMessages();
        // The list is built through the overridable factory, so a subclass can supply its own list
        // type.
        globalMessages = createGlobalMessages();
        if (globalMessagesArr != null) {
            globalMessages.addAll(Arrays.asList(globalMessagesArr));
        }
        RdmValidationColumnMessagesBean[] columnMessages = vr.getColumnMessages();
        column2Messages = createColumn2Messages();
        if (columnMessages != null) {
            for (RdmValidationColumnMessagesBean cmsgs : columnMessages) {
                putAll(column2Messages, cmsgs.getName(), cmsgs.getMessages());
            }
        }
    }

    public RdmValidationResultContainer(Long gpk) {
        this.gpk = gpk;
        globalMessages = createGlobalMessages();
        column2Messages = createColumn2Messages();
    }

    protected <K, V> void put(Map<K, List<V>> map, K key, V value) {
        // Creates the column's list the first time that column is used, then appends the message
        // to it.
        map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }

    protected <K, V> void putAll(Map<K, List<V>> map, K key, Collection<V> values) {
        // Empty or null collections are skipped, so no column key is ever created with an empty
        // list through this path; isError relies on this, because it treats any column key as an
        // error.
        if (values != null && values.size() > 0) {
            map.computeIfAbsent(key, k -> new ArrayList<V>()).addAll(values);
        }

    }

    protected <K, V> Map<K, List<V>> createColumn2Messages() {
        return new HashMap<>();
    }

    protected <E> List<E> createGlobalMessages() {
        return new ArrayList<>();
    }

    public void addGlobalMessage(RdmMessageTO msg) {
        globalMessages.add(msg);
    }

    public void addColumnMessage(String columnName, RdmMessageTO msg, RdmValidationColumnMessageType type) {
        put(column2Messages, columnName, new RdmValidationColumnMessageBean(msg, type));

    }

    /**
     * Global messages are copied into a fresh array. Column messages go through the bean's map
     * overload, so column order follows this map's key iteration.
     */
    public RdmValidationResultBean create() {
        RdmValidationResultBean b = new RdmValidationResultBean();
        b.setGlobalMessages(globalMessages.toArray(new RdmMessageTO[0]));
        b.setColumnMessages(column2Messages);
        return b;
    }

    public List<RdmMessageTO> getGlobalMessages() {
        return globalMessages;
    }

    /**
     * Returns the map's live key set, so columns added later show up in it.
     */
    public Collection<String> getErrorColumns() {
        return column2Messages.keySet();
    }

    /**
     * Returns null for a column that has no messages.
     */
    public List<RdmValidationColumnMessageBean> getColumnMessages(String columnName) {
        return column2Messages.get(columnName);
    }

    public void addGlobalMessages(List<RdmMessageTO> globalMessages) {
        this.globalMessages.addAll(globalMessages);
    }

    public void addColumnMessages(String columnName, List<RdmValidationColumnMessageBean> columnMessages) {
        putAll(column2Messages, columnName, columnMessages);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The header is printed only when there are global messages; column sections are printed
        // only for columns present in the map, which by the putAll rule always hold at least one
        // message.
        if (globalMessages.size() > 0) {
            b.append("Global messages:\n");
        }
        for (RdmMessageTO m : globalMessages) {
            b.append(RdmMessageTOFormatter.format(m)).append('\n');
        }

        for (String cn : column2Messages.keySet()) {
            b.append("Column '").append(cn).append("' messages:\n");
            for (RdmValidationColumnMessageBean m : column2Messages.get(cn)) {
                b.append(m).append('\n');
            }
        }

        return b.toString();
    }


    /**
     * A null validator result is ignored. Column lists come back from the validator and go through
     * putAll, so columns with no messages add nothing. The validator writes global messages
     * straight into the list, bypassing put.
     */
    public void add(IRdmRowValidator.IRdmRowValidatorResult r, RdmColumn[] columns, RdmValidationColumnMessageType type) {
        if(r == null) {
            return;
        }
        for (RdmColumn c : columns) {
            List<RdmValidationColumnMessageBean> msgs = new ArrayList<RdmValidationColumnMessageBean>();
            r.getValidationMsg(msgs, c.getName());
            putAll(column2Messages, c.getName(), msgs);
        }
        r.getGlobalMsg(globalMessages);
    }

    public void add(RdmValidationResultContainer r) {
        // Containers without errors are skipped. Messages are appended, not de-duplicated, so
        // adding the same container twice duplicates its messages.
        if (r == null || !r.isError()) {
            return;
        }
        if (r.globalMessages != null) {
            globalMessages.addAll(r.globalMessages);
        }
        if (r.column2Messages != null) {
            for (Map.Entry<String, List<RdmValidationColumnMessageBean>> entry : r.column2Messages.entrySet()) {
                putAll(column2Messages, entry.getKey(), entry.getValue());
            }
        }
    }

    public Long getGpk() {
        return gpk;
    }

    public boolean isError() {
        // True as soon as any global message or any column key exists.
        return !globalMessages.isEmpty() || column2Messages.size() != 0;
    }
}
