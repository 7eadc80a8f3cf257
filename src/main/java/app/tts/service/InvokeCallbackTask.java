/*
 * When run, passes the stored text to the MessageForwarder, but only if the flag given at
 * construction is true; otherwise running it has no effect.
 */
package app.tts.service;

import app.voice.ui.MessageForwarder;

import tts.vocalizer.VocalizerApp;

public final class InvokeCallbackTask implements Runnable {
    public final boolean flag;
    public final MessageForwarder callback;
    public final String text;

    public InvokeCallbackTask(boolean b, MessageForwarder messageForwarder, String string) {
        this.flag = b;
        this.callback = messageForwarder;
        this.text = string;
    }

    @Override
    public final void run() {
        String[] stringArray = VocalizerApp.BUNDLED_PACKS;
        // flag is final, so a task built with false never calls the callback, however often it
        // runs.
        if (this.flag) {
            this.callback.invoke(this.text);
        }
    }
}
