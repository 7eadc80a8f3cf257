// Adapter: kotlin.collections.IndexingIterator under a minified name (f: the wrapped iterator; each
// element comes as an IndexedValue).
package kotlin.jvm.internal;

import java.util.Iterator;

public final class a_2 implements Iterator<Object> {
    public final Iterator<?> f;
    private int index;

    public a_2(Iterator<?> f) {
        this.f = f;
    }

    @Override
    public boolean hasNext() {
        return f.hasNext();
    }

    @Override
    public Object next() {
        return new u1.x_2(index++, f.next());
    }
}
