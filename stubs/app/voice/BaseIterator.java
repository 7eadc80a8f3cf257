// Adapter: kotlin.collections.AbstractIterator under an invented readable name: computeNext sets nextValue
// and state 1 (ready), or state 2 (done).
package app.voice;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class BaseIterator implements Iterator<Object> {
    public int state;
    public Object nextValue;

    public abstract void computeNext();

    @Override
    public final boolean hasNext() {
        if (state == 3) throw new IllegalArgumentException("Failed requirement.");
        if (state == 2) return false;
        if (state == 1) return true;
        state = 3;
        computeNext();
        return state == 1;
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        state = 0;
        return nextValue;
    }
}
