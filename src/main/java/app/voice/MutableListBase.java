/*
 * Base for mutable lists: size() and remove(int) are final and forward to the abstract computeSize
 * and removeAt, so subclasses implement those two instead.
 */
package app.voice;

import java.util.AbstractList;
import java.util.List;

import markers.MutableListMarker;

public abstract class MutableListBase extends AbstractList implements List, MutableListMarker {
    public MutableListBase() {
    }

    public MutableListBase(int i) {
    }

    public abstract int computeSize();

    public abstract Object removeAt(int i);

    @Override
    public final int size() {
        return computeSize();
    }

    @Override
    public final Object remove(int i) {
        return removeAt(i);
    }
}
