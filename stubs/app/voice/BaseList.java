// Adapter: kotlin.collections.AbstractList (size from computeSize) under an invented readable name.
package app.voice;

import java.util.AbstractList;

public abstract class BaseList extends AbstractList<Object> {
    public BaseList(int unused) {
    }

    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
