/*
 * Holds one SynthesisProxy reference in a final field.
 */
package app.pcm;

import vocalizer_e.tts.SynthesisProxy;

public final class ProxyHolder {

    public final SynthesisProxy proxy;

    public ProxyHolder(SynthesisProxy vocalizerPath) {
        this.proxy = vocalizerPath;
    }
}
