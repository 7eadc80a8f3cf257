package app.tts.service;

import tts.vocalizer.TtsService;

/**
 * Pairs the service with its callbacks. Both are final and set once.
 */
public final class ServiceHolder {
    public final TtsService service;
    public final D.t_2 callbacks;

    public ServiceHolder(TtsService ttsService, D.t_2 callbacks) {
        this.service = ttsService;
        this.callbacks = callbacks;
    }
}
