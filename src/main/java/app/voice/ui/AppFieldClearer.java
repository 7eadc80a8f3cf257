package app.voice.ui;

import tts.vocalizer.VocalizerApp;

/**
 * On dispose, clears the app field selected by kind.
 */
public final class AppFieldClearer implements H.G_2 {
    public final VocalizerApp app;
    public final int kind;

    public AppFieldClearer(VocalizerApp app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void a() {
        // 0 clears updateCallback; any other value, including negative ones, clears
        // messageListener.
        switch (kind) {
            case 0: {
                // Setting the field to null drops the app's reference to the listener.
                app.updateCallback = null;
                return;
            }
            default: {
                app.messageListener = null;
                return;
            }
        }
    }
}
