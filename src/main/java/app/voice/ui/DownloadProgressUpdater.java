/*
 * Decides, each time it runs, whether a language pack's download progress is shown again, and if
 * so updates the shown text, the remembered language, the last percent and the last update time
 * together. These four values are shared state passed in by the caller, and j both reads and
 * writes them, so each run's decision depends on what the previous run stored. c copies every
 * captured value into a new body for each continuation, and i runs that copy with Unit.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import android.os.SystemClock;
import app.langid.LanguageModelProgress;
import app.langid.PackState;

public final class DownloadProgressUpdater extends z1.i_2 implements G1.e_2 {
    public final MutableState $downloadState;
    public final String $lang;
    public final H.f0_2 $lastProgress;
    public final MutableState $lastProgressTime$delegate;
    public final MutableState $modelProgress$delegate;
    public final int $percent;
    public final MutableState $progress$delegate;

    public DownloadProgressUpdater(String str, int i, MutableState mutableState, MutableState mutableState2, H.f0_2 lastProgress, MutableState mutableState3, MutableState mutableState4, x1.c_2 continuation) {
        super(2, continuation);
        this.$lang = str;
        this.$percent = i;
        this.$downloadState = mutableState;
        this.$modelProgress$delegate = mutableState2;
        this.$lastProgress = lastProgress;
        this.$lastProgressTime$delegate = mutableState3;
        this.$progress$delegate = mutableState4;
    }

    @Override
    public final x1.c_2 c(Object obj, x1.c_2 continuation) {
        String str = this.$lang;
        MutableState mutableState = this.$modelProgress$delegate;
        H.f0_2 lastProgress = this.$lastProgress;
        return new DownloadProgressUpdater(str, this.$percent, this.$downloadState, mutableState, lastProgress, this.$lastProgressTime$delegate, this.$progress$delegate, continuation);
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        return ((DownloadProgressUpdater) c((P1.w_2) obj, (x1.c_2) obj2)).j(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object j(Object obj) {
        u1.y_2.N(obj);
        // Milliseconds since boot, which keep counting through sleep and do not jump when the wall
        // clock is changed, so the 3000 ms gap below is a real interval.
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        String str = this.$lang;
        PackState packState = PackState.DOWNLOADING;
        // update on a new language, while downloading at most every 10% and 3 seconds, and once
        // more when the download reaches 100% or leaves the downloading status
        if (!str.equals(this.$downloadState.getValue())
                || ((LanguageModelProgress) this.$modelProgress$delegate.getValue()).status == packState
                && this.$percent - this.$lastProgress.g() >= 10
                && jElapsedRealtime - ((Number) this.$lastProgressTime$delegate.getValue()).longValue() >= 3000
                || ((LanguageModelProgress) this.$modelProgress$delegate.getValue()).status != packState
                && !str.equals(this.$progress$delegate.getValue())
                || this.$percent >= 100 && this.$lastProgress.g() < 100) {
            // While the status is DOWNLOADING, the text is the downloading prefix followed by the
            // percent, e.g. 37 gives the prefix then 37%; any other status shows the language
            // string itself.
            this.$progress$delegate.setValue(((LanguageModelProgress) this.$modelProgress$delegate.getValue()).status == packState ? "下载中，" + this.$percent + '%' : str);
            this.$downloadState.setValue(str);
            // Storing the percent and the time in the same update means the next 10-point and
            // 3-second checks both measure from here: if g returns 40, a percent of 47 waits, and
            // 50 passes once 3 s have gone by.
            this.$lastProgress.h(this.$percent);
            this.$lastProgressTime$delegate.setValue(Long.valueOf(jElapsedRealtime));
        }
        return kotlin.Unit.INSTANCE;
    }
}
