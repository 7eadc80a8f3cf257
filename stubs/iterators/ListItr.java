// Adapter: kotlin.collections' index-based list iterator (AbstractList.ListIteratorImpl) under an invented
// readable name: reads through get(i) of the list it is made for.
package iterators;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ListItr implements ListIterator<Object> {
    private final List<?> list;
    private int index;

    public ListItr(List<?> list, int index) {
        if (index < 0 || index > list.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        }
        this.list = list;
        this.index = index;
    }

    @Override public boolean hasNext() { return index < list.size(); }
    @Override public boolean hasPrevious() { return index > 0; }
    @Override public int nextIndex() { return index; }
    @Override public int previousIndex() { return index - 1; }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return list.get(index++);
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        return list.get(--index);
    }

    @Override public void remove() { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
    @Override public void set(Object e) { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
    @Override public void add(Object e) { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
}
