/*
 * Presents toIndex minus fromIndex elements of a BaseList as a list starting at fromIndex; get
 * checks the index against that count, then reads the backing list at offset plus index.
 */
package app.voice;

import java.util.RandomAccess;

import text.Strings;

public final class SubList extends BaseList implements RandomAccess {
    public final BaseList backing;
    public final int offset;
    public final int size;

    public SubList(BaseList baseList, int fromIndex, int toIndex) {
        super(0);
        this.backing = baseList;
        this.offset = fromIndex;
        // Range and size are fixed here from the backing size at construction. For example, from 2
        // to 5 gives size 3, and get(1) reads backing index 3.
        VoiceUtilsKt.checkRangeIndexes(fromIndex, toIndex, baseList.computeSize());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int computeSize() {
        return this.size;
    }

    @Override
    public final Object get(int i) {
        int i2 = this.size;
        if (i < 0 || i >= i2) {
            throw new IndexOutOfBoundsException(Strings.format(i, i2, "index: ", ", size: "));
        }
        return this.backing.get(this.offset + i);
    }
}
