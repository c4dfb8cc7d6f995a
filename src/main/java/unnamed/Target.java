package unnamed;

import java.util.Objects;

/** A media period: its period uid and, for an ad, its group and index in it, else the next ad group. */
public final class Target {
    public final Object uid;
    public final int groupIndex;
    public final int indexInGroup;
    public final int nextGroupIndex;

    public Target(Object uid, int groupIndex, int indexInGroup, int nextGroupIndex) {
        this.uid = uid;
        this.groupIndex = groupIndex;
        this.indexInGroup = indexInGroup;
        this.nextGroupIndex = nextGroupIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Target)) {
            return false;
        }
        Target target = (Target) other;
        return uid.equals(target.uid) && groupIndex == target.groupIndex
                && indexInGroup == target.indexInGroup && nextGroupIndex == target.nextGroupIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, groupIndex, indexInGroup, nextGroupIndex);
    }
}
