package app.tts.service

import android.util.Log
import app.pcm.DiagnosticLog
import app.voice2.VoiceSettings
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.VexProxyRouter

/**
 * The application's start-up work, queued in order on its single-thread executor. Kind 1 scans the
 * voice directories (probing packs not yet registered; at the start only if the settings allow)
 * and assigns default voices, kind 2 loads the voice catalog, kind 3 clears stale engine staging
 * and logs the storage use. Kind 4 runs on the main thread when the settings screen comes back, and
 * queues a new scan once the start-up one is done (packs copied in meanwhile show up).
 */
class StartupTask(val app: VocalizerApp, val kind: Int) : Runnable {
    override fun run() {
        try {
            when (kind) {
                1 -> scanVoices()
                2 -> app.voiceCatalogLoader?.loadCatalog()
                4 -> if (app.startupScanDone && !app.refreshing) app.requireExecutor().execute(StartupTask(app, 1))
                else -> {
                    VexProxyRouter.pruneOrphanStaging()
                    app.logStorageUsage()
                }
            }
        } catch (error: Exception) {
            Log.w("Vocalizer", "Start-up task $kind failed", error)
            DiagnosticLog.logEvent("framework.startup_task_failed", "kind=$kind", error)
        }
    }

    private fun scanVoices() {
        // An import that is already running has the refresh slot; its own scan follows it.
        if (!app.beginRefresh("正在扫描语音目录", false)) return
        try {
            // The settings' "首次启动扫描语音" switch decides the scan at the app's start only.
            if (app.startupScanDone || VoiceSettings(app).voicePrefs.getBoolean("ui/startup_scan", true))
                app.setRefreshMessage(app.scanStartupVoices())
            app.assignDefaultVoices()
        } finally {
            app.startupScanDone = true
            app.lastRefreshAt = System.currentTimeMillis()
            app.endRefresh()
        }
    }
}
