/*
 * Adapts an ArrayList to the MutableListBase contract. Each index-taking operation checks the
 * index through CollectionOps against this wrapper's size, then delegates to the wrapped list.
 * Iteration goes through ListItr built over the wrapper itself. The list passed in is stored, not
 * copied, so changes made through the wrapper land in that ArrayList and changes to it show
 * through the wrapper.
 */
package app.voice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import iterators.ListItr;

public final class ListWrapper extends MutableListBase {
    public final ArrayList list;

    public ListWrapper(ArrayList arrayList) {
        super(0);
        this.list = arrayList;
    }

    @Override
    public final void add(int i, Object obj) {
        // Insertion uses the position check, while get, set and removeAt use the element check.
        this.list.add(CollectionOps.checkPositionIndex(i, this), obj);
    }

    @Override
    public final int computeSize() {
        return this.list.size();
    }

    @Override
    public final void clear() {
        this.list.clear();
    }

    @Override
    public final Object get(int i) {
        return this.list.get(CollectionOps.checkElementIndex(i, this));
    }

    @Override
    public final Iterator iterator() {
        return new ListItr(this, 0);
    }

    @Override
    public final ListIterator listIterator() {
        return new ListItr(this, 0);
    }

    @Override
    public final ListIterator listIterator(int i) {
        return new ListItr(this, i);
    }

    @Override
    public final Object removeAt(int i) {
        return this.list.remove(CollectionOps.checkElementIndex(i, this));
    }

    @Override
    public final Object set(int i, Object obj) {
        return this.list.set(CollectionOps.checkElementIndex(i, this), obj);
    }
}
