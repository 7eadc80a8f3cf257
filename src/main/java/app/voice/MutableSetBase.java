/*
 * Base for sets whose final size() forwards to the abstract computeSize that subclasses supply;
 * the int constructor ignores its argument.
 */
package app.voice;

import java.util.AbstractSet;
import java.util.Set;

import markers.ReadableSet;

public abstract class MutableSetBase extends AbstractSet implements Set, ReadableSet {
    public MutableSetBase() {
    }

    public MutableSetBase(int i) {
    }

    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
