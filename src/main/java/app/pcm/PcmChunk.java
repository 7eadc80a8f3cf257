package app.pcm;

public final class PcmChunk {

    public final int sampleRate;

    public final int channels;

    public final int capacity;

    public final byte[] data;

    public PcmChunk(int sampleRate, byte[] data, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.data = data;
        // Capacity is 64 bytes past the data, so 1000 bytes gives 1064. data must be non-null.
        this.capacity = data.length + 64;
    }
}
