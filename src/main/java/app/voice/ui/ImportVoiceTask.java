package app.voice.ui;

import java.io.File;

import app.work.Clock;
import tts.vocalizer.voice.VoiceEntry;
import app.download.CancellationToken;
import app.download.DownloadRequest;
import app.download.HttpDownloader;
import app.regex.StringUtils;
import app.tts.service.CatalogImportTask;
import app.tts.service.ActionLambda;
import app.voice2.DownloadProgress;
import app.voice2.DownloadState;
import app.voice2.MenuHelper;
import app.voice2.StateHolder;
import app.voice2.TtsSettings;
import app.voice2.VoiceCatalogPackage;
import app.voice2.VoiceSettings;
import scrolling.HdrPackageParser;
import voiceimport.Counter;

/**
 * Runs one of two jobs, chosen by `mode`, behind a single `run()` with eight untyped slots. Modes
 * 0 and 1 copy rate, pitch, volume and speed from a TtsSettings into four counters and save them
 * for a voice. Any other mode downloads a catalog package to a file, reports an importing state,
 * runs the catalog import and returns a completed progress record. Each slot's type depends on the
 * mode, and a mismatch throws ClassCastException.
 */
public final class ImportVoiceTask implements Clock {
    public final int mode;
    /**
     * Holds a TtsSettings in modes 0 and 1, and a MenuHelper otherwise.
     */
    public final Object source;
    public final Object rateOrPackage;
    public final Object pitchOrFile;
    public final Object volumeOrToken;
    public final Object speedOrHolder;
    public final Object settingsOrCallback;
    /**
     * Holds a VoiceEntry in modes 0 and 1, and the display name String in the download mode.
     */
    public final Comparable entryOrName;

    public ImportVoiceTask(Object source, Object rateOrPackage, Object pitchOrFile,
                    Object volumeOrToken, Object speedOrHolder, Object settingsOrCallback,
                    Comparable entryOrName, int mode) {
        this.mode = mode;
        this.source = source;
        this.rateOrPackage = rateOrPackage;
        this.pitchOrFile = pitchOrFile;
        this.volumeOrToken = volumeOrToken;
        this.speedOrHolder = speedOrHolder;
        this.settingsOrCallback = settingsOrCallback;
        this.entryOrName = entryOrName;
    }

    @Override
    public final Object run() {
        return switch (this.mode) {
            // Rate, pitch and volume pass through `percentOf` with 500, 200 and 100, the same
            // calls `VoiceMetricsAction` uses. Speed is copied unchanged. The counters are written
            // before `saveVoiceTuning` reads them.
            case 0 -> {
                TtsSettings settings = (TtsSettings) this.source;
                Counter rateState = (Counter) this.rateOrPackage;
                rateState.set(HdrPackageParser.percentOf(settings.rate, 500));
                Counter pitchState = (Counter) this.pitchOrFile;
                pitchState.set(HdrPackageParser.percentOf(settings.pitch, 200));
                Counter volumeState = (Counter) this.volumeOrToken;
                volumeState.set(HdrPackageParser.percentOf(settings.volume, 100));
                Counter speedState = (Counter) this.speedOrHolder;
                speedState.set(settings.speed);
                VoiceSettingsScreensKt.saveVoiceTuning((VoiceSettings) this.settingsOrCallback, (VoiceEntry) this.entryOrName, rateState, pitchState, volumeState, speedState);
                yield kotlin.Unit.INSTANCE;
            }
            // Does the same work as mode 0 but returns Boolean.TRUE instead of Unit.
            case 1 -> {
                TtsSettings settings = (TtsSettings) this.source;
                Counter rateState = (Counter) this.rateOrPackage;
                rateState.set(HdrPackageParser.percentOf(settings.rate, 500));
                Counter pitchState = (Counter) this.pitchOrFile;
                pitchState.set(HdrPackageParser.percentOf(settings.pitch, 200));
                Counter volumeState = (Counter) this.volumeOrToken;
                volumeState.set(HdrPackageParser.percentOf(settings.volume, 100));
                Counter speedState = (Counter) this.speedOrHolder;
                speedState.set(settings.speed);
                VoiceSettingsScreensKt.saveVoiceTuning((VoiceSettings) this.settingsOrCallback, (VoiceEntry) this.entryOrName, rateState, pitchState, volumeState, speedState);
                yield Boolean.TRUE;
            }
            default -> {
                // Downloads the package, then imports and registers it
                MenuHelper helper = (MenuHelper) this.source;
                VoiceCatalogPackage catalogPackage = (VoiceCatalogPackage) this.rateOrPackage;
                File file = (File) this.pitchOrFile;
                CancellationToken token = (CancellationToken) this.volumeOrToken;
                StateHolder stateHolder = (StateHolder) this.speedOrHolder;
                ActionLambda callback = (ActionLambda) this.settingsOrCallback;
                String name = (String) this.entryOrName;
                // The helper's `sink` must be an HttpDownloader and its `payload` a
                // CatalogImportTask.
                HttpDownloader downloader = (HttpDownloader) helper.sink;
                String url = catalogPackage.url;
                Long sizeBytes = catalogPackage.sizeBytes;
                // Blank checksums are trimmed to empty and then passed as null, so the request
                // carries only the hashes the package really lists. A package with only sha1 gets
                // a null sha256.
                String sha256 = StringUtils.trim(catalogPackage.sha256).toString();
                String sha1 = StringUtils.trim(catalogPackage.sha1).toString();
                // Progress during the transfer goes through ProgressReporter to the same callback.
                // The returned long is later used for both size fields of the progress records.
                long downloadAtomically = downloader.download(
                        new DownloadRequest(url, sizeBytes,
                                sha256.length() > 0 ? sha256 : null,
                                sha1.length() > 0 ? sha1 : null, false),
                        file, token, new ProgressReporter(callback, catalogPackage, name));
                // Holding the stateHolder monitor makes the cancellation check, the token
                // completion and the clearing of `enabled` one step for any other code that locks
                // the same holder. If the token was cancelled during the download,
                // `throwIfCancelled` throws here, so the import never starts.
                synchronized (stateHolder) {
                    token.throwIfCancelled();
                    token.complete();
                    stateHolder.enabled = false;
                }
                // The importing state is published before the import runs, because `invoke` below
                // blocks until registration ends.
                callback.invoke(new DownloadProgress(catalogPackage.id, name, DownloadState.IMPORTING,
                        downloadAtomically, Long.valueOf(downloadAtomically),
                        "正在导入并注册"));
                // The import task's String result becomes the message of the final COMPLETED
                // record that `run` returns.
                String message = (String) ((CatalogImportTask) helper.payload).invoke(file, catalogPackage);
                yield new DownloadProgress(catalogPackage.id, name, DownloadState.COMPLETED,
                        downloadAtomically, Long.valueOf(downloadAtomically), message);
            }
        };
    }
}
