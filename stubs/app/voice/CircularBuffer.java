// Adapter: kotlin.collections.RingBuffer's state (elements, capacity, head, size) under an invented
// readable name.
package app.voice;

public final class CircularBuffer {
    public final Object[] elements;
    public final int capacity;
    public int head;
    public int size;

    public CircularBuffer(int capacity) {
        this.capacity = capacity;
        this.elements = new Object[capacity];
    }
}
