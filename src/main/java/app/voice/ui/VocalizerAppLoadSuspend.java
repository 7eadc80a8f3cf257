/*
 * Loads the voice catalog through the application's VoiceCatalogLoader as a two-argument suspend
 * block, turning any failure into null. create copies the app into a fresh instance with the given
 * scope and completion, and invoke returns whatever invokeSuspend yields.
 */
package app.voice.ui;

import base.FailureBox;
import kotlin.Unit;
import continuation.Resumable;
import coroutine.SuspendBlock;
import app.voice2.VoiceCatalogLoader;
import functions.BinaryFunction;
import helpers.Common;
import scope.TaskScope;
import tts.vocalizer.VocalizerApp;

public final class VocalizerAppLoadSuspend extends SuspendBlock implements BinaryFunction {
    public Object scope;
    public final VocalizerApp app;

    public VocalizerAppLoadSuspend(VocalizerApp app, Resumable completion) {
        super(2, completion);
        this.app = app;
    }

    @Override
    public final Resumable create(Object scope, Resumable completion) {
        VocalizerAppLoadSuspend task = new VocalizerAppLoadSuspend(app, completion);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        return ((VocalizerAppLoadSuspend) create((TaskScope) o, (Resumable) o1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Common.throwOnFailure(result);
        TaskScope scope = (TaskScope) this.scope;
        VocalizerApp app = this.app;
        Object catalog;
        try {
            VoiceCatalogLoader loader = app.voiceCatalogLoader;
            // A missing loader is thrown and caught below like any other failure, so the caller
            // sees null rather than the exception.
            if (loader == null) {
                throw new IllegalStateException("Application not initialized");
            }
            catalog = loader.loadCatalog();
        } catch (Throwable e) {
            catalog = Common.createFailure(e);
        }
        // A failure value is replaced by null, and a catalog loaded without error is returned as
        // is. A loader that itself returns null therefore looks the same to the caller as a
        // failure.
        return catalog instanceof FailureBox ? null : catalog;
    }
}
