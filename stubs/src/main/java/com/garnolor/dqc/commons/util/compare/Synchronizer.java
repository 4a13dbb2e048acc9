// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.compare.Synchronizer.
package com.garnolor.dqc.commons.util.compare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares two lists item by item. Items pair up when their keys are equal; a pair is identical
 * when the identity matcher says so and matched (changed) otherwise. Items without a partner end
 * up in onlyLeft or onlyRight. When several items share a key they pair in list order.
 *
 * @param <L> left item type
 * @param <R> right item type
 */
public class Synchronizer<L, R> {

    /**
     * Decides whether a pair of items with the same key is unchanged.
     */
    @FunctionalInterface
    public interface IIdentityMatcher<L, R> {
        boolean isIdentical(L left, R right);
    }

    /**
     * Gives the key an item is paired by.
     */
    public interface ISyncKey<L, R, K> {
        K getLeftKey(L left);

        K getRightKey(R right);
    }

    /**
     * Outcome of synchronize; the maps go from left item to right item and, like the lists, keep
     * the left (or right) list's order.
     */
    public static class SyncResult<L, R> {
        private final Map<L, R> identical = new LinkedHashMap<>();
        private final Map<L, R> matched = new LinkedHashMap<>();
        private final List<L> onlyLeft = new ArrayList<>();
        private final List<R> onlyRight = new ArrayList<>();

        public Map<L, R> getIdentical() {
            return identical;
        }

        public Map<L, R> getMatched() {
            return matched;
        }

        public List<L> getOnlyLeft() {
            return onlyLeft;
        }

        public List<R> getOnlyRight() {
            return onlyRight;
        }
    }

    private final IIdentityMatcher<L, R> identityMatcher;
    private final ISyncKey<L, R, ?> syncKey;

    public Synchronizer(IIdentityMatcher<L, R> identityMatcher, ISyncKey<L, R, ?> syncKey) {
        this.identityMatcher = identityMatcher;
        this.syncKey = syncKey;
    }

    public SyncResult<L, R> synchronize(List<? extends L> left, List<? extends R> right) {
        SyncResult<L, R> result = new SyncResult<>();
        int rightSize = right == null ? 0 : right.size();
        // key -> positions of the right items with that key, in list order
        Map<Object, Deque<Integer>> rightByKey = new HashMap<>();
        for (int i = 0; i < rightSize; i++) {
            rightByKey.computeIfAbsent(syncKey.getRightKey(right.get(i)), k -> new ArrayDeque<>()).add(i);
        }
        boolean[] paired = new boolean[rightSize];
        if (left != null) {
            for (L l : left) {
                Deque<Integer> candidates = rightByKey.get(syncKey.getLeftKey(l));
                Integer pos = candidates == null ? null : candidates.poll();
                if (pos == null) {
                    result.onlyLeft.add(l);
                    continue;
                }
                paired[pos] = true;
                R r = right.get(pos);
                if (identityMatcher.isIdentical(l, r)) {
                    result.identical.put(l, r);
                } else {
                    result.matched.put(l, r);
                }
            }
        }
        for (int i = 0; i < rightSize; i++) {
            if (!paired[i]) {
                result.onlyRight.add(right.get(i));
            }
        }
        return result;
    }
}
