/*
 * Prewarms one voice on the service when run. Both arms of the mode switch make the same
 * prewarmVoice call, so mode does not change what happens; mode 0 reaches the call by leaving the
 * switch through its empty label.
 */
package app.tts.service;

import tts.vocalizer.TtsService;
import tts.vocalizer.voice.VoiceEntry;

public final class ServiceSpeakTask implements Runnable {
    public final int mode;
    public final TtsService service;
    public final VoiceEntry entry;

    public ServiceSpeakTask(TtsService ttsService, VoiceEntry VoiceEntry2, int n) {
        this.mode = n;
        this.service = ttsService;
        this.entry = VoiceEntry2;
    }

    @Override
    public final void run() {
        VoiceEntry VoiceEntry2 = this.entry;
        TtsService ttsService = this.service;
        switch (this.mode) {
            default: {
                int flags = TtsService.flags;
                ttsService.prewarmVoice(VoiceEntry2);
                return;
            }
            case 0: 
        }
        int flags = TtsService.flags;
        ttsService.prewarmVoice(VoiceEntry2);
    }
}
