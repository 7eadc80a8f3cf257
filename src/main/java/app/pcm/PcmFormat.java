/*
 * Value pair of sample rate and channel count with equality over both fields. The hash is
 * sampleRate*31 + channelCount; for example 22050 Hz mono gives 22050*31 + 1 = 683551.
 */
package app.pcm;

import util.Formatting;

public final class PcmFormat {

    public final int sampleRate;

    public final int channelCount;

    public PcmFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channelCount = channels;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PcmFormat)) {
            return false;
        }
        PcmFormat pcmFormat = (PcmFormat) obj;
        return this.sampleRate == pcmFormat.sampleRate && this.channelCount == pcmFormat.channelCount;
    }

    public final int hashCode() {
        return Integer.hashCode(this.channelCount) + (Integer.hashCode(this.sampleRate) * 31);
    }

    public final String toString() {
        return Formatting.finish(new StringBuilder("PcmFormat(sampleRate=").append(this.sampleRate).append(", channels="), this.channelCount, ')');
    }
}
