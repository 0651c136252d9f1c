// Stand-in for the platform's change state of a data object: which of its fields the user changed.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public void clear() {
        bizChanged.clear();
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }
}
