/*
 * SynthesisCallback that turns synthesis events into tagged records on a DataOutputStream, with
 * ints written big-endian. Tag 20 starts a stream with sample rate, audio format and channel
 * count; tag 21 carries a length followed by that many audio bytes; tag 22 ends it with a status
 * int. Each record is flushed at once so a reader sees it without delay.
 */
package app.pcm;

import android.speech.tts.SynthesisCallback;

import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamSynthesisCallback implements SynthesisCallback {

    public final DataOutputStream output;

    public boolean finished;

    public StreamSynthesisCallback(DataOutputStream outputStream) {
        this.output = outputStream;
    }

    @Override
    public final int audioAvailable(byte[] buffer, int offset, int length) {
        DataOutputStream dataOutputStream = this.output;
        if (buffer == null || length <= 0) {
            return 0;
        }
        try {
            dataOutputStream.writeByte(21);
            dataOutputStream.writeInt(length);
            dataOutputStream.write(buffer, offset, length);
            dataOutputStream.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public final int done() {
        // done reports status 0 as the terminal record.
        writeError(0);
        return 0;
    }

    @Override
    public final void error(int statusCode) {
        // A zero status would look like success to the reader, so it is replaced with -3 before
        // writing.
        if (statusCode == 0) {
            statusCode = -3;
        }
        writeError(statusCode);
    }

    @Override
    public final void error() {
        error(-3);
    }

    @Override
    public final int getMaxBufferSize() {
        // Reports 8192 bytes as the largest chunk the engine should pass to audioAvailable.
        return 8192;
    }

    @Override
    public final boolean hasFinished() {
        return this.finished;
    }

    /**
     * Always reports that synthesis has started, whether or not start was called.
     */
    public final boolean hasStarted() {
        return true;
    }

    public final void rangeStart(int markerInFrames, int start, int end) {
    }

    // Writes the terminal status record once; later calls are ignored
    public final void writeError(int status) {
        DataOutputStream outputStream = this.output;
        if (this.finished) {
            return;
        }
        this.finished = true;
        try {
            outputStream.writeByte(22);
            outputStream.writeInt(status);
            outputStream.flush();
        } catch (IOException e) {
        }
    }

    @Override
    public final int start(int sampleRate, int audioFormat, int channelCount) {
        DataOutputStream dataOutputStream = this.output;
        try {
            dataOutputStream.writeByte(20);
            dataOutputStream.writeInt(sampleRate);
            dataOutputStream.writeInt(audioFormat);
            dataOutputStream.writeInt(channelCount);
            dataOutputStream.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
