/*
 * Variant of the result container whose collections are LimitedSizeArrayList and
 * LimitedSizeHashMap. When given an ISizeLimitGuard, every collection it creates shares that one
 * guard; without a guard, each collection is built with its default constructor. The limited
 * collections can drop elements and report how many they omitted. This class keeps totals that
 * include dropped messages, both through those omitted counts and through messageCount.
 * messageCount counts every column message passed to put or putAll, whether or not the list kept
 * it. isError and the merge method use these totals, so a container stays in error even when every
 * message was dropped.
 */
package com.garnolor.rdm.manager.data.validations;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.ISizeLimitGuard;
import com.garnolor.rdm.commons.utils.LimitedSizeArrayList;
import com.garnolor.rdm.commons.utils.LimitedSizeHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RdmValidationResultLimitedContainer extends RdmValidationResultContainer {
    private int messageCount;

    private ISizeLimitGuard sizeLimitGuard;

    public RdmValidationResultLimitedContainer(ISizeLimitGuard sizeLimitGuard) {
        // Uses -1 as the gpk, because this constructor takes no row key.
        super(-1L);
        this.sizeLimitGuard = sizeLimitGuard;
        // The super constructor made both collections before the guard was set.
        globalMessages = createGlobalMessages();
        // Both factories now see the guard, so the collections created here share it.
        column2Messages = createColumn2Messages();
    }

    /**
     * The super constructor calls the overridden factories while sizeLimitGuard is still null, so
     * these collections use the default limits.
     */
    public RdmValidationResultLimitedContainer(Long gpk) {
        super(gpk);
    }

    public RdmValidationResultLimitedContainer(RdmValidationResultBean vr, Long gpk) {
        super(vr, gpk);
    }

    @Override
    protected <K, V> void put(Map<K, List<V>> map, K key, V value) {
        map.computeIfAbsent(key,
                k -> sizeLimitGuard == null ? new LimitedSizeArrayList<V>() : new LimitedSizeArrayList<V>(sizeLimitGuard))
                .add(value);
        // Counted even if the limited list refused the value, so the total includes dropped
        // messages.
        messageCount++;
    }

    @Override
    protected <K, V> void putAll(Map<K, List<V>> map, K key, Collection<V> values) {
        if (values != null && values.size() > 0) {
            map.computeIfAbsent(key,
                    k -> sizeLimitGuard == null ? new LimitedSizeArrayList<V>() : new LimitedSizeArrayList<V>(sizeLimitGuard))
                    .addAll(values);
            // Adds the full size of values, not just the number the list kept.
            messageCount += values.size();
        }
    }

    @Override
    protected <K, V> Map<K, List<V>> createColumn2Messages() {
        return sizeLimitGuard == null ? new LimitedSizeHashMap<K, List<V>>() : new LimitedSizeHashMap<K, List<V>>(sizeLimitGuard);
    }

    @Override
    protected <E> List<E> createGlobalMessages() {
        return sizeLimitGuard == null ? new LimitedSizeArrayList<E>() : new LimitedSizeArrayList<E>(sizeLimitGuard);
    }

    public int getGlobalMessagesTotalCount() {
        // Adds messages kept to messages dropped. For example, 50 kept plus 7 omitted gives 57.
        // The cast holds because every constructor builds this list through the overridden
        // factory.
        return getGlobalMessages().size() + ((LimitedSizeArrayList<RdmMessageTO>) globalMessages).getOmittedElementsCount();
    }

    public int getErrorColumnsCount() {
        // Counts the columns present plus the column entries the map dropped.
        return getErrorColumns().size() + ((LimitedSizeHashMap<String, List<RdmValidationColumnMessageBean>>) column2Messages).getOmittedElementsCount();
    }

    public int getColumnMessagesCount(String columnName) {
        // Returns 0 for an unknown column; otherwise returns kept plus omitted messages for that
        // column.
        LimitedSizeArrayList<RdmValidationColumnMessageBean> beans = (LimitedSizeArrayList<RdmValidationColumnMessageBean>) column2Messages.get(columnName);
        return beans != null
                ? beans.size() + beans.getOmittedElementsCount()
                : 0;
    }

    public int getColumnMessagesTotalCount() {
        return messageCount;
    }

    @Override
    public boolean isError() {
        // Uses totals rather than collection sizes, so a container whose messages were all dropped
        // still reports an error.
        return getGlobalMessagesTotalCount() != 0 || getColumnMessagesTotalCount() != 0;
    }

    @Override
    public void add(RdmValidationResultContainer r) {
        // Overload choice follows the static type, so this override sends a limited container to
        // the counting merge below when it was passed as the base type.
        if(r instanceof RdmValidationResultLimitedContainer){
            add((RdmValidationResultLimitedContainer) r);
        } else {
            super.add(r);
        }
    }

    /**
     * Merges another limited container. Its kept messages, the omitted counts on its lists and
     * map, and its messageCount all carry over, so totals stay exact after merging.
     */
    public void add(RdmValidationResultLimitedContainer r) {
        if (r == null || !r.isError()) {
            return;
        }

        if (r.globalMessages != null) {
            globalMessages.addAll(r.globalMessages);

            int omittedElementsCount = ((LimitedSizeArrayList<RdmMessageTO>)r.globalMessages).getOmittedElementsCount();
            ((LimitedSizeArrayList<RdmMessageTO>)globalMessages).increaseOmittedElementsCount(omittedElementsCount);
        }

        if (r.column2Messages != null) {
            // Tallies, for the incoming container, every message this loop accounts for, kept or
            // omitted.
            int thatMessagesProcessedCount = 0;
            for (Map.Entry<String, List<RdmValidationColumnMessageBean>> entry : r.column2Messages.entrySet()) {
                // putAll already adds the kept message count of this column to messageCount.
                putAll(column2Messages, entry.getKey(), entry.getValue());
                thatMessagesProcessedCount += entry.getValue().size();
                // The cast assumes the incoming container's column lists are LimitedSizeArrayList,
                // as its factories make them.
                int omittedElementsCount = ((LimitedSizeArrayList<RdmValidationColumnMessageBean>)entry.getValue()).getOmittedElementsCount();
                // carry over the count of messages omitted from the merged column list
                LimitedSizeArrayList<RdmValidationColumnMessageBean> limitedSizeArrayList = (LimitedSizeArrayList<RdmValidationColumnMessageBean>) column2Messages.get(entry.getKey());
                // The list is null when this container has no list for the key, for example when
                // the incoming list was empty and putAll created none.
                if(limitedSizeArrayList != null) {
                    limitedSizeArrayList
                            .increaseOmittedElementsCount(omittedElementsCount);
                }
                messageCount += omittedElementsCount;
                thatMessagesProcessedCount += omittedElementsCount;
            }

            // The final step adds the incoming messages that this loop did not account for, such
            // as whole columns its map dropped. For example, say r.messageCount is 10, one column
            // has 3 kept and 2 omitted, and a dropped column held 5. putAll adds 3, the omitted
            // step adds 2, the tally is 5, and the last step adds 10 - 5 = 5, for a total of 10.
            int omittedElementsCount = ((LimitedSizeHashMap<String, List<RdmValidationColumnMessageBean>>)r.column2Messages).getOmittedElementsCount();
            ((LimitedSizeHashMap<String, List<RdmValidationColumnMessageBean>>)column2Messages).increaseOmittedElementsCount(omittedElementsCount);
            //r.messageCount counts both the messages kept in r.column2Messages and those omitted
            messageCount += r.messageCount - thatMessagesProcessedCount;
        }
    }
}
