/*
 * Wraps a single SynthesisProxy reference so it can be passed around as one object.
 */
package app.pcm;

import vocalizer_e.tts.SynthesisProxy;

public final class ProxyCarrier {

    public final SynthesisProxy proxy;

    public ProxyCarrier(SynthesisProxy vocalizerPath) {
        this.proxy = vocalizerPath;
    }
}
