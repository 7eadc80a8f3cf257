/*
 * Walks a CircularBuffer from its head and yields as many elements as the buffer held at
 * construction, since count is copied once and is not re-read later.
 */
package app.voice;

public final class RingBufferIterator extends BaseIterator {
    public final CircularBuffer buffer;
    public int count;
    public int index;

    public RingBufferIterator(CircularBuffer ringBuffer) {
        this.buffer = ringBuffer;
        this.count = ringBuffer.size;
        this.index = ringBuffer.head;
    }

    @Override
    public final void computeNext() {
        if (this.count == 0) {
            // no elements left
            this.state = 2;
            return;
        }
        CircularBuffer ringBuffer = this.buffer;
        this.nextValue = ringBuffer.elements[this.index];
        this.state = 1;
        // Wraps around modulo capacity: with capacity 4, head 3 and size 3, the slots read are 3,
        // 0, 1.
        this.index = (this.index + 1) % ringBuffer.capacity;
        this.count--;
    }
}
