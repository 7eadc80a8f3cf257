/*
 * Reports speech synthesis errors for a SpeechPreviewer by posting a WorkerTask onto the
 * previewer's handler, carrying the utterance id, the previewer, a failure message and the value
 * 2. The start and completion callbacks do nothing.
 */
package app.voice.ui;

import android.speech.tts.UtteranceProgressListener;

import app.worker.WorkerTask;
import text.Strings;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final SpeechPreviewer previewer;

    public SpeechProgressListener(SpeechPreviewer previewer) {
        super();
        this.previewer = previewer;
    }

    @Override
    public final void onDone(String utteranceId) {
    }

    @Override
    public final void onError(String utteranceId) {
        SpeechPreviewer previewer = this.previewer;
        previewer.handler.post(new WorkerTask(utteranceId, previewer,
                "试听失败：合成引擎返回未知错误", 2));
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        // The message joins a fixed prefix with the engine's error code, so each code yields its
        // own text, unlike the single fixed message of the one-argument overload.
        String message = Strings.appendNumber(errorCode, "试听失败：合成引擎错误码 ");
        SpeechPreviewer previewer = this.previewer;
        previewer.handler.post(new WorkerTask(utteranceId, previewer, message, 2));
    }

    @Override
    public final void onStart(String utteranceId) {
    }
}
