package app.tts.service;

import tts.vocalizer.TtsService;

/**
 * Pairs the service with a callback posted on its main handler, such as the pending idle stop.
 * Both are final and set once.
 */
public final class ServiceHolder {
    public final TtsService service;
    public final Runnable callbacks;

    public ServiceHolder(TtsService ttsService, Runnable callbacks) {
        this.service = ttsService;
        this.callbacks = callbacks;
    }
}
