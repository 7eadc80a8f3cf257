/*
 * Holds one block of PCM bytes with its sample rate and channel count; capacity is fixed at 64
 * bytes more than the data length.
 */
package app.pcm;

public final class PcmChunk {

    public final int sampleRate;

    public final int channelCount;

    public final int capacity;

    public final byte[] pcm;

    public PcmChunk(int sampleRate, byte[] data, int channels) {
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        this.pcm = data;
        this.capacity = data.length + 64;
    }
}
