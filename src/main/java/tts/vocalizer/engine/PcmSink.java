/*
 * Receives synthesized PCM: start gives the rate and channels, byte or short chunks are written,
 * and finish, fail or cancel end it.
 */
package tts.vocalizer.engine;

/** 合成过程中的音频写入点。 */
public interface PcmSink {
    int start(int sampleRate, int channels);
    int write(byte[] pcm, int offset, int length);
    int writeShorts(short[] samples, int count);
    void finish();
    void fail(int code);
    default void cancel() {}
    boolean isFinished();
    boolean hasAudio();
    default int failureCode() { return 0; }
}
