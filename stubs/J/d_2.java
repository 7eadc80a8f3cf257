// Adapter: androidx.compose.runtime.collection.MutableVector under a minified name: d (addAll at an index),
// f (size), l (isNotEmpty), n (removeAt).
package J;

import androidx.compose.runtime.collection.MutableVector;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class d_2 {
    public final MutableVector vector;

    public d_2(Object[] content) {
        vector = new MutableVector(content, 0);
    }

    public boolean d(int index, List elements) {
        return vector.addAll(index, elements);
    }

    public int getF() {
        return vector.getSize();
    }

    public boolean l() {
        return vector.isNotEmpty();
    }

    public Object n(int index) {
        return vector.removeAt(index);
    }
}
