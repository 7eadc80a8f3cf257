/*
 * Acts as the process-wide application object. It owns the live voice repository, its on-disk
 * registry, the synthesis engine bridges, a single-thread executor and the lazily built language,
 * punctuation and emoji helpers. onCreate restores the user dictionary and registered voices,
 * applies preference defaults, then queues three startup tasks that run one after another. The
 * startup scan, import, removal and migration paths share one pattern: build a scratch
 * VoiceRepository, save it to the registry, then update the live repository and prune per-voice
 * settings, so the file is written before memory changes. Refresh and import status goes through
 * beginRefresh/endRefresh, and listeners are notified on the main thread.
 */
package tts.vocalizer

import android.Manifest
import es.cylatro.vocalizertts.VocalizerApplication
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import lang.util.LanguageUtils
import app.dictionary.UserDictionaryStore
import emoji.SpeechSequence
import app.pcm.CfEngine
import app.pcm.DiagnosticLog
import app.pcm.LegacyEngine
import app.pcm.ModeFileFilter
import engines.VautoEngine
import app.pcm.VexEngine
import app.pcm.VoiceProber
import scrolling.HdrPackageParser
import app.langid.LanguageDetector
import app.langid.LanguageIndex
import app.langid.LanguageTags
import app.langid.ModelDownloader
import app.langid.ModelManager
import app.langid.PackState
import loaders.AssetReader
import app.voice.ui.MessageForwarder
import emoji.EmojiI18nTable
import punctuation.loadPunctuationData
import app.tts.service.AppSettingsAction
import app.tts.service.BufferedSequence
import app.tts.service.CatalogImportTask
import app.tts.service.DispatchFunction
import app.tts.service.InvokeCallbackTask
import service.LocalizedEmojiNames
import app.tts.service.SettingsCallback
import app.tts.service.SortComparator
import app.tts.service.StartupTask
import app.tts.service.VoiceImportTask
import storage.VoiceRegistry
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.VexProxyRouter
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository
import app.voice.deleteRecursively
import app.voice.loadEmojiI18nTable
import app.voice.readJsonPairs
import app.voice2.MenuHelper
import app.voice2.ModelTier
import app.voice2.UpdateSource
import app.voice2.VoiceCatalogLoader
import app.voice2.VoiceClassifier
import app.voice2.VoiceImporter
import app.voice2.VoiceMetadata
import app.voice2.VoicePackImportContext
import app.voice2.VoicePackUtils
import app.voice2.VoiceSettings
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Other code reaches the single instance through the companion's instance property, which onCreate
 * assigns before anything else.
 */
class VocalizerApp : VocalizerApplication() {
    /**
     * Null until onCreate finishes restoring the dictionary. It is volatile, so threads other than
     * the main one see the assigned store.
     */
    @Volatile
    @JvmField
    var dictionaryStore: UserDictionaryStore? = null

    /**
     * Set to true before the first load attempt in replaceEmoji and never reset, so a missing or
     * unreadable names file is tried only once per process.
     */
    @JvmField
    var emojiLoaded = false

    /**
     * The live voice set. Callers go through repo(), which throws IllegalStateException until
     * onCreate has assigned it.
     */
    @JvmField
    var voiceRepo: VoiceRepository? = null

    /**
     * Backed by voice-registry.bin in filesDir. Each voice change saves here before the live
     * repository is touched.
     */
    @JvmField
    var registry: VoiceRegistry? = null

    /**
     * Used by load() to read the voice catalog.
     */
    @JvmField
    var voiceCatalogLoader: VoiceCatalogLoader? = null

    /**
     * bridge() returns this engine for any bridge name it does not match, null included.
     * removeVoicePack stops it before deleting files.
     */
    @JvmField
    var cfEngine: CfEngine? = null

    /**
     * Returned by bridge("legacy") and stopped by removeVoicePack.
     */
    @JvmField
    var legacyEngine: LegacyEngine? = null

    /**
     * Returned by bridge("vex").
     */
    @JvmField
    var vexEngine: VexEngine? = null

    /**
     * Returned by bridge("vauto").
     */
    @JvmField
    var vautoEngine: VautoEngine? = null

    /**
     * A single thread, so the startup tasks, catalog import work and voice imports queued here run
     * strictly in submission order.
     */
    @JvmField
    var executor: ExecutorService? = null

    /**
     * Handles voice catalog downloads in the cache folder. Leftover files there are cleaned in
     * onCreate before this is stored.
     */
    @JvmField
    var catalogDownloads: MenuHelper? = null

    /**
     * Posted to the main thread by notifyRefreshChanged whenever the refreshing flag changes.
     */
    @Volatile
    @JvmField
    var updateCallback: Runnable? = null

    /**
     * True from a successful beginRefresh until endRefresh. While it is set, further refresh or
     * import requests are refused.
     */
    @Volatile
    @JvmField
    var refreshing = false

    /**
     * Receives each status message through setRefreshMessage, on the main thread.
     */
    @Volatile
    @JvmField
    var messageListener: MessageForwarder? = null

    /**
     * Tells the message listener whether the running refresh is an import. endRefresh clears it
     * last.
     */
    @Volatile
    @JvmField
    var importing = false

    @Volatile
    @JvmField
    var lastRefreshAt: Long? = null

    @Volatile
    @JvmField
    var startupScanDone = false

    /**
     * Parsed from emoji/names.tsv the first time an emoji is seen. If that read fails it stays
     * null, and replaceEmoji then returns its input unchanged.
     */
    @Volatile
    @JvmField
    var speechSequence: SpeechSequence? = null

    /**
     * The rule-only detector. buildDetector reuses it while the enabled rule-language set is equal
     * to the one it was built with.
     */
    @Volatile
    @JvmField
    var detectorCache: LanguageDetector? = null

    /**
     * Created once, inside the modelManager getter, under this object's monitor.
     */
    @JvmField
    var modelDownloader: ModelDownloader? = null

    /**
     * Set when the modelManager getter first runs. buildDetector reads it directly so it does not
     * create a manager when enhancement is off.
     */
    @Volatile
    @JvmField
    var modelManagerCache: ModelManager? = null

    /**
     * Filled by languageIndex(). A failed load stores an empty index, so the load is not retried.
     */
    @Volatile
    @JvmField
    var languageDataCache: LanguageIndex? = null

    /**
     * Filled by localizedEmojiNames. A failed load is cached too, as an empty table that carries
     * an error.
     */
    @Volatile
    @JvmField
    var emojiNames: EmojiI18nTable? = null

    /**
     * The latest status text, returned by getRefreshMessage.
     */
    @Volatile
    @JvmField
    var message: String = ""

    /**
     * Guards creation of the model manager. The getter takes this lock first and then this
     * object's monitor, so other code should not take them in the reverse order.
     */
    @JvmField
    val modelStateLock = Any()

    // 按访问顺序排列，用于淘汰最久未用的 emoji 语言表
    @JvmField
    val emojiCache = LinkedHashMap<String, Map<String, String>>(4, 0.75f, true)

    /**
     * Bound to the main looper, so listener and callback tasks posted here run on the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code reached from the calls below can already use the companion's
        // instance.
        instance = this
        VexProxyRouter.install(this)
        DiagnosticLog.init(this)
        DiagnosticLog.logEvent("framework.application_created")
        voiceRepo = VoiceRepository()
        // Registered voices persist in this binary file. The restore further down reads it.
        registry = VoiceRegistry(File(filesDir, "voice-registry.bin"))
        val rules = File(filesDir, "userrules.dat")
        val legacyRules = File(filesDir, "user-dictionary.json")
        val store = UserDictionaryStore(rules)
        // Migrates the dictionary: if the new rules file is missing but the legacy JSON exists,
        // the JSON is read and written into the new store; otherwise the new file is reloaded. Any
        // failure is only logged, and the store is still assigned.
        runCatching {
            if (!rules.exists() && legacyRules.exists()) {
                store.update(UserDictionaryStore(legacyRules).reload())
                Log.i(TAG, "Migrated user dictionary to userrules.dat")
            } else {
                store.reload()
            }
        }.onFailure { Log.e(TAG, "User dictionary restore failed", it) }
        dictionaryStore = store
        VoiceImporter(voicesDir())
        voiceCatalogLoader = VoiceCatalogLoader(this)
        // Creates the voice folders before the engines and executor are created.
        ensureDirectories()
        cfEngine = CfEngine(this)
        legacyEngine = LegacyEngine(this, null)
        vexEngine = VexEngine(this)
        vautoEngine = VautoEngine(this)
        // Created before MenuHelper and the startup tasks below, since requireExecutor throws
        // while this is null.
        executor = Executors.newSingleThreadExecutor()
        val catalogDownloads = MenuHelper(
            File(cacheDir, "voice-catalog-downloads"),
            requireExecutor(),
            CatalogImportTask(0, this),
        )
        // Files in the download folder that match ModeFileFilter(1) are deleted. listFiles returns
        // null when the folder is missing, which yields an empty array here.
        val leftovers = (catalogDownloads.directory as File).listFiles(ModeFileFilter(1)) ?: emptyArray()
        for (leftover in leftovers) {
            leftover.delete()
        }
        this.catalogDownloads = catalogDownloads
        try {
            // Restores the saved voices into the live repository, then lets
            // migrateHdrRegistrations rewrite any entries whose pack metadata has changed since
            // they were saved.
            val restored = requireRegistry().entries()
            repo().addVoices(restored)
            migrateHdrRegistrations()
            setRefreshMessage(
                if (repo().get().voices.isEmpty()) "尚未注册语音，请导入语音包或把语音包放入语音目录"
                else "已恢复 ${repo().get().voices.size} 个已注册语音",
            )
        } catch (e: IOException) {
            setRefreshMessage("语音注册表读取失败，已保留现有语音目录")
            Log.e(TAG, "Voice registry restore failed", e)
        } finally {
            // Runs in finally, so code waiting on loadedLatch is released whether or not the
            // restore succeeded.
            repo().loadedLatch.countDown()
        }
        val voicePreferences = VoiceSettings(this)
        val prefs = getSharedPreferences("sv_voice_settings", MODE_PRIVATE)
        voicePreferences.getNumberLanguage()
        // These defaults are written only when the key is absent, so a value the user already set
        // is kept.
        if (!prefs.contains("pronunciation/emoji_enabled"))
            voicePreferences.voicePrefs.edit().putBoolean("pronunciation/emoji_enabled", true).apply()
        if (!prefs.contains("pronunciation/single_letter_preferred"))
            voicePreferences.voicePrefs.edit().putBoolean("pronunciation/single_letter_preferred", true).apply()
        // A missing version reads as the empty string, which also differs, so this runs once on a
        // first install and once after each change of the version string. It turns auto-detection
        // off and sets the number threshold to 0, then stores the version so it does not run
        // again.
        if (prefs.getString("defaults/version", "") != "2026-10-18-1") {
            voicePreferences.setAutoDetectEnabled(false)
            voicePreferences.setNumberThreshold(0)
            prefs.edit().putString("defaults/version", "2026-10-18-1")
                .apply()
        }
        // Queued in order 1, 2, 3 on the single-thread executor. They run after onCreate returns,
        // one at a time.
        requireExecutor().execute(StartupTask(this, 1))
        requireExecutor().execute(StartupTask(this, 2))
        requireExecutor().execute(StartupTask(this, 3))
    }

    /**
     * Creates the private voices folder and, when external storage is available, the app-specific
     * external one. The shared external folder is created only with storage permission. A folder
     * that cannot be created is only logged.
     */
    fun ensureDirectories() {
        val base = getExternalFilesDir(null)
        ensureDir(voicesDir())
        base?.let { ensureDir(File(it, "voices")) }
        if (hasStoragePermission()) {
            ensureDir(File(Environment.getExternalStorageDirectory(), "SmartVoice/voices"))
        }
    }

    /**
     * Gives zho and eng a default voice, using the first registered voice of that language, unless
     * a voice is already stored for it. Detection languages and the preferred language get
     * defaults only when their keys are absent.
     */
    fun assignDefaultVoices() {
        val voicePreferences = VoiceSettings(this)
        val snapshot = repo().get()
        listOf("zho", "eng").forEach { lang ->
            val key = "language/$lang/voice"
            val preferences = voicePreferences.voicePrefs
            if (preferences.contains(key)) return@forEach
            // Takes the first subtag of the tag, or the trimmed lowercase tag itself if splitting
            // fails. iii and yue then count as zho, so an existing zho voice also covers them.
            val primary = LanguageTags.splitLocaleTag(lang)?.getOrNull(0) ?: lang.trim().lowercase(Locale.ROOT)
            val canonical = if (primary == "iii" || primary == "yue") "zho" else primary
            if (canonical != lang && preferences.contains("language/$canonical/voice")) return@forEach
            // With no registered voice for the language nothing is stored, so a later call can
            // still assign one.
            snapshot.byLanguage[lang]?.firstOrNull()?.let { voice ->
                voicePreferences.setVoiceForLanguage(voice)
                DiagnosticLog.logEvent("framework.default_voice_assigned", "language=$lang voice=${voice.id}")
            }
        }
        val base = getSharedPreferences("sv_voice_settings", MODE_PRIVATE)
        if (!base.contains("detection/languages")) voicePreferences.setDetectionLanguages(setOf("zho", "eng"))
        if (!base.contains("detection/preferred")) {
            // A device language of "zh" selects zho. Any other language, for example "fr", selects
            // eng.
            voicePreferences.setPreferredLanguage(if (Locale.getDefault().language != "zh") "eng" else "zho")
        }
    }

    /**
     * Returns quietly if a refresh or import is already running. Otherwise the import is marked as
     * running, and VoiceImportTask, on the executor, does the work; it gets mode 1 for a document
     * tree URI and 0 otherwise.
     */
    fun importVoicePack(uri: Uri) {
        if (!beginRefresh("正在导入语音包", imported = true)) return
        DiagnosticLog.logEvent("framework.voice_import_started", "uri=$uri")
        requireExecutor().execute(VoiceImportTask(this, uri, if (DocumentsContract.isTreeUri(uri)) 1 else 0))
    }

    /**
     * Tries a direct delete first: File.delete for file: URIs, or ContentResolver.delete, where
     * more than zero rows counts as success. If that fails or throws, it falls back to
     * DocumentsContract.deleteDocument. It returns true if either way succeeded.
     */
    fun deleteImportArchive(uri: Uri): Boolean {
        val sourceDeleted = runCatching {
            if (uri.scheme?.lowercase(Locale.ROOT) == "file") {
                uri.path?.let { File(it).delete() } == true
            } else {
                contentResolver.delete(uri, null, null) > 0
            }
        }.getOrDefault(false)
        if (sourceDeleted) {
            DiagnosticLog.logEvent("framework.voice_import_archive_deleted", "uri=$uri")
            return true
        }
        val documentDeleted = runCatching {
            DocumentsContract.deleteDocument(contentResolver, uri)
            true
        }.getOrDefault(false)
        if (documentDeleted) {
            DiagnosticLog.logEvent("framework.voice_import_archive_deleted", "uri=$uri")
        } else Log.w(TAG, "Imported archive could not be deleted: $uri")
        return documentDeleted
    }

    /**
     * Reads the display name column of the first row. With no cursor, no row, no such column, or a
     * RuntimeException from the provider, it returns "voice-pack".
     */
    @Throws(IOException::class)
    fun displayName(uri: Uri): String {
        try {
            val cursor = contentResolver.query(
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    val index =
                        it.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    if (index >= 0) return it.getString(index)
                }
            }
        } catch (_: RuntimeException) {
        }
        return "voice-pack"
    }

    /**
     * From Android R on, this needs all-files access; below R, the WRITE_EXTERNAL_STORAGE grant is
     * enough.
     */
    fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Picks the first usable location in this order: the shared external voices folder (only with
     * permission), the app-specific external folder, then the private voices folder.
     */
    fun preferredVoiceDir(): File {
        if (hasStoragePermission()) return File(Environment.getExternalStorageDirectory(), "SmartVoice/voices")
        val external = getExternalFilesDir(null)
        if (external != null) return File(external, "voices")
        return voicesDir()
    }

    /**
     * Throws IllegalStateException when used before onCreate has created the executor.
     */
    fun requireExecutor(): ExecutorService = executor ?: error("Application not initialized")

    fun requireRegistry(): VoiceRegistry =
        registry ?: error("Application not initialized")

    fun isRefreshing(): Boolean = refreshing

    fun getRefreshMessage(): String = message

    /**
     * Captures the importing flag at call time and hands it, with the text, to InvokeCallbackTask.
     * The listener therefore sees the state as it was when the message was set, even if endRefresh
     * runs before the posted task does.
     */
    fun setRefreshMessage(value: String) {
        message = value
        val imported = importing
        val listener = messageListener
        if (listener != null) mainHandler.post(InvokeCallbackTask(imported, listener, value))
    }

    /**
     * Synchronized, so two callers cannot both see refreshing as false and both start. The message
     * and the refresh callback are sent only when the refresh actually begins.
     */
    @Synchronized
    fun beginRefresh(What: String, imported: Boolean): Boolean {
        if (refreshing) return false
        refreshing = true
        importing = imported
        setRefreshMessage(What)
        notifyRefreshChanged()
        return true
    }

    /**
     * Not synchronized. It clears refreshing and posts the callback before it resets importing.
     */
    fun endRefresh() {
        refreshing = false
        notifyRefreshChanged()
        importing = false
    }

    /**
     * Reads the volatile callback once, so the null check and the post use the same value.
     */
    fun notifyRefreshChanged() {
        val callback = updateCallback
        if (callback != null) mainHandler.post(callback)
    }

    /**
     * Returns a status text. When every pack root found on disk is already covered by a registered
     * voice, it only drops voices whose folders are gone and repairs cf bridges. Otherwise it
     * probes all storage folders and merges the results into the registry.
     */
    fun scanStartupVoices(): String {
        // Failure to list candidates counts as none found. A root with a .engine folder is kept
        // only if some child of it has a .ready file. If .engine cannot be listed, listFiles gives
        // null, the any-check gives null, and null != false keeps the root.
        val roots = runCatching { VoicePackUtils.collectCandidates(storageDirs()) }.getOrDefault(emptyList()).filter {
            val engineDir = File(it, ".engine")
            !engineDir.isDirectory || engineDir.listFiles()?.any { runtime -> File(runtime, ".ready").isFile } != false
        }
        val discoveredRoots = roots.map { canonicalPathString(it) }

        // 只保留尚未被任何已注册语音覆盖的包根目录
        val fixRoots = if (discoveredRoots.isEmpty()) null else {
            // A found root counts as covered when it equals a registered pack root, or when either
            // one is a subfolder of the other. For example, /v/p1 and /v/p1/eng cover each other.
            val registeredRoots = HashSet<String>()
            repo().get().voices.forEach { voice -> canonicalDirOf(voice)?.let { registeredRoots.add(it) } }
            discoveredRoots.filter { root ->
                registeredRoots.none { registered ->
                    registered == root || registered.startsWith("$root${File.separator}") ||
                        root.startsWith("$registered${File.separator}")
                }
            }.ifEmpty { null }
        }
        if (fixRoots == null) {
            // 没有未注册的包时跳过引擎探测，只移除失效条目并修复 cf 桥接
            System.currentTimeMillis()
            val snapshot = repo().get()
            // Voices whose tag path no longer exists are collected. Voices with an empty tag are
            // never treated as missing.
            val missing = snapshot.voices.filter { it.tag.isNotEmpty() && !File(it.tag).exists() }
                .map { it.id }.toHashSet()
            // Only cf voices whose tag is an existing folder qualify. When downgradeBet3Bridge
            // returns a value without throwing, the entry is copied with that value in the fifth
            // constructor slot.
            val repaired = snapshot.voices.mapNotNull { voice ->
                if (voice.bridge != "cf" || voice.tag.isEmpty()) return@mapNotNull null
                val directory = File(voice.tag).takeIf(File::isDirectory) ?: return@mapNotNull null
                val identity = runCatching { VoicePackUtils.downgradeBet3Bridge(directory) }.getOrNull()
                    ?: return@mapNotNull null
                VoiceEntry(
                    voice.id, voice.lang3, voice.country3, voice.variant, identity,
                    voice.tag, voice.model, voice.sampleRate, voice.priority, voice.tier,
                )
            }
            // Nothing is written unless something was removed or repaired. The registry is saved
            // first; if that save throws, the live repository and settings are left as they were.
            if (missing.isNotEmpty() || repaired.isNotEmpty()) {
                val repository = VoiceRepository()
                repository.addVoices(snapshot.voices.filterNot { it.id in missing })
                repository.replaceVoices(repaired)
                requireRegistry().save(repository.get().voices)
                repo().removeVoices(missing)
                repo().replaceVoices(repaired)
                VoiceSettings(this).removeVoices(missing)
            }
            System.currentTimeMillis()
            Log.i(TAG, "Startup scan skipped engine probe; removed=${missing.size} repaired=${repaired.size} total=${repo().get().voices.size}")
            return "扫描完成，新增 0 个语音"
        }
        Log.i(TAG, "Startup scan found ${fixRoots.size} unregistered pack root(s); probing")
        System.currentTimeMillis()
        // Although only uncovered roots triggered this branch, the probe covers every storage
        // folder.
        var ensureProbe = VoiceProber(this, 1)
        val result = ensureProbe.probeFiles(storageDirs(), null)
        val before = repo().get()
        val probedDirs = HashSet<String>()
        result.voices.forEach { voice -> canonicalDirOf(voice)?.let { probedDirs.add(it) } }
        // Keeps registered voices whose pack root was not probed again. Voices whose root cannot
        // be resolved are kept as well.
        val retained = before.voices.filterNot { voice -> canonicalDirOf(voice)?.let { it in probedDirs } == true }
        // Ids of voices under probed roots are marked removed. Ones the probe found again come
        // back through replaceVoices.
        val removed = before.voices.asSequence().filterNot { it in retained }.mapTo(HashSet()) { it.id }
        val repository = VoiceRepository()
        repository.addVoices(retained)
        repository.replaceVoices(result.voices)
        // Counts only ids that were not registered before.
        val added = result.voices.count { it.id !in before.byId }
        // Any removal makes this true, so it is true whenever a registered voice sits under a
        // probed root. Otherwise it is true when a probed voice is new or differs in one of the
        // listed fields.
        val changed = removed.isNotEmpty() || result.voices.any { new ->
            before.byId[new.id]?.let { old ->
                old.tag != new.tag || old.model != new.model || old.bridge != new.bridge ||
                    old.variant != new.variant || old.lang3 != new.lang3 || old.country3 != new.country3 ||
                    old.priority != new.priority || old.tier != new.tier || old.sampleRate != new.sampleRate
            } ?: true
        }
        if (changed) {
            requireRegistry().save(repository.get().voices)
            repo().removeVoices(removed)
            repo().replaceVoices(result.voices)
            // Clears stored settings for every removed and every probed voice id.
            VoiceSettings(this).removeVoices(removed + result.voices.map { it.id })
        }
        System.currentTimeMillis()
        Log.i(TAG, "Voice refresh added=$added total=${repo().get().voices.size}")
        return buildString {
            append("扫描完成，新增 $added 个语音")
            // Probe failures are appended to the message. Already registered voices are left
            // registered.
            if (result.failures.isNotEmpty()) append("；跳过 ${result.failures.size} 个无法合成的包：${result.failures.joinToString("、")}，已注册语音已保留")
        }
    }

    /**
     * Returns the canonical pack root containing the voice's tag, or null when the tag is not
     * under a storage folder or resolving it throws.
     */
    fun canonicalDirOf(entry: VoiceEntry): String? = runCatching {
        packRootUnder(File(entry.tag))?.let { canonicalPathString(it) }
    }.getOrNull()

    /**
     * Imports each pack separately, so one failure does not stop the rest, and returns counts and
     * reasons. Packs that fail are rolled back. Accepted voices replace registered ones from the
     * same roots, and packs that end up unreferenced are cleaned from the managed folders.
     */
    @Throws(IOException::class)
    fun importPackFiles(
        zipFiles: List<File>,
        source: VoicePackImportContext = VoicePackImportContext(UpdateSource.MANUAL, "", ""),
        existingIdentities: VoiceRegistry = VoiceRegistry(emptyList<String>()),
    ): BufferedSequence {
        val summary = BufferedSequence()
        @Suppress("UNCHECKED_CAST")
        val reasons = summary.reasons as ArrayList<String>
        val accepted = ArrayList<VoiceEntry>()
        val importRoots = ArrayList<File>()
        for (zip in zipFiles) {
            try {
                // Called before probing, so a pack that makes this throw takes the failure path
                // below.
                HdrPackageParser.getFirstHdr(zip, null)
                val result = VoiceProber(this, 1).probeFiles(arrayOf<File?>(zip), source)
                if (result.voices.isNotEmpty()) {
                    accepted += result.voices
                    importRoots += zip
                    summary.imported++
                    continue
                }
                summary.failed++
                reasons += "${zip.name}：${if (result.failures.isEmpty()) "引擎探测未通过" else result.failures.joinToString("、")}"
                rollbackPack(existingIdentities, this, zip)
            } catch (error: Throwable) {
                summary.failed++
                val message = error.message
                // The exception message is kept only when the whole message starts with a
                // character in U+4E00–U+9FFF; because . does not match line breaks, a multi-line
                // message falls back too. For example, "包损坏" is kept, while "IOException: x"
                // becomes the generic reason.
                val reason = if (message != null && !message.isBlank() &&
                    Pattern.compile("[\\u4e00-\\u9fff].*").matcher(message).matches()
                ) message else "hdr 或引擎探测失败"
                reasons += "${zip.name}：$reason"
                rollbackPack(existingIdentities, this, zip)
                Log.w(TAG, "Imported pack probe rejected ${zip.name}", error)
            }
        }
        if (accepted.isNotEmpty()) {
            val before = repo().get()
            val replacingRoots = importRoots.mapTo(HashSet()) { canonicalPathString(it) }
            // Existing voices whose pack root matches one of this import's roots are replaced. All
            // other voices are preserved.
            val preserved = before.voices.filterNot { voice ->
                canonicalDirOf(voice)?.let { it in replacingRoots } == true
            }
            val replacedIds = before.voices.asSequence().filterNot { it in preserved }.mapTo(HashSet()) { it.id }
            val repository = VoiceRepository()
            repository.addVoices(preserved)
            repository.replaceVoices(accepted)
            // The registry save comes first. If it throws IOException, every imported root is
            // rolled back and the error is rethrown, which leaves the live repository unchanged.
            try {
                requireRegistry().save(repository.get().voices)
                repo().removeVoices(replacedIds)
                repo().replaceVoices(accepted)
                val acceptedIds = accepted.mapTo(HashSet()) { it.id }
                VoiceSettings(this).removeVoices(replacedIds + acceptedIds)
                // Runs only when no pre-existing pack paths were passed in, which is the default.
                if ((existingIdentities.names as Set<*>).isEmpty()) deleteUnreferencedPacks()
            } catch (error: IOException) {
                importRoots.forEach { rollbackPack(existingIdentities, this, it) }
                throw error
            }
            // Collects the full tag paths of every voice registered after the import, falling back
            // to the absolute path when canonicalization fails.
            val postRegisterVoices = repo().get().voices
            val referencedRoots = HashSet<String>()
            for (voice in postRegisterVoices) {
                val path = voice.tag.takeIf(String::isNotEmpty)?.let {
                    try {
                        File(it).canonicalPath
                    } catch (e: IOException) {
                        File(it).absolutePath
                    }
                }
                if (path != null) referencedRoots.add(path)
            }
            val importedRoots = importRoots.mapTo(HashSet()) { canonicalPathString(it) }
            // 回滚本次导入中不再被任何语音引用的包
            importRoots.filterNot { root -> isInsideAny(root, referencedRoots) }
                .forEach { rollbackPack(existingIdentities, this, it) }
            // 清理受管目录中不再被引用的旧语音包
            for (voice in before.voices) {
                // An older pack is rolled back only when all three hold: its tag lies strictly
                // inside a managed search folder, no registered tag lies inside it, and it is not
                // one of this import's roots. rollbackPack also skips paths listed in
                // existingIdentities.
                if (voice.tag.isEmpty()) continue
                val previous = File(voice.tag)
                val pathWithinKnownRoot = try {
                    val previousPath = previous.canonicalFile.toPath()
                    voiceSearchDirs().any { root ->
                        val target = root.canonicalFile.toPath()
                        previousPath != target && previousPath.startsWith(target)
                    }
                } catch (e: IOException) {
                    false
                }
                if (pathWithinKnownRoot && !isInsideAny(previous, referencedRoots) && canonicalPathString(previous) !in importedRoots) {
                    rollbackPack(existingIdentities, this, previous)
                }
            }
        }
        return summary
    }

    /**
     * When the voice's pack root exists, it removes every voice whose tag is that root or lies
     * under it. If none match, or the root is missing, only this voice is removed.
     */
    fun removeVoicePack(voice: VoiceEntry): String {
        val before = repo().get().voices
        val root = packRootUnder(File(voice.tag))
        val removedIds = if (root != null && root.isDirectory) {
            val rootPath = canonicalPathString(root)
            before.filter { item ->
                val path = canonicalPathString(File(item.tag))
                path == rootPath || path.startsWith("$rootPath${File.separator}")
            }.mapTo(HashSet()) { it.id }.ifEmpty { hashSetOf(voice.id) }
        } else hashSetOf(voice.id)
        val replacement = VoiceRepository()
        replacement.addVoices(before.filterNot { it.id in removedIds })
        // The registry is saved before the live repository and settings are updated.
        requireRegistry().save(replacement.get().voices)
        repo().removeVoices(removedIds)
        VoiceSettings(this).removeVoices(removedIds)
        (cfEngine ?: throw IllegalStateException("Application not initialized")).stop()
        (legacyEngine ?: throw IllegalStateException("Application not initialized")).stop()
        // Staged data is discarded for each removed voice. A failure for one voice does not stop
        // the others.
        before.filter { it.id in removedIds }.forEach { runCatching { VexProxyRouter.discardStagedData(it.tag) } }
        if (root != null && root.isDirectory) {
            val rootPath = canonicalPathString(root)
            // The folder is deleted only when its root lies strictly inside one of the storage
            // folders. Otherwise this throws, after the registry and settings above have already
            // been updated.
            val allowed = storageDirs().any { storage ->
                if (storage == null) return@any false
                val base = canonicalPathString(storage)
                rootPath.startsWith("$base${File.separator}") && rootPath != base
            }
            if (!allowed) throw IOException("语音包不在受管理的语音目录中")
            deleteRecursively(root.canonicalFile.toPath())
        }
        return "已移除语音包：${voice.variant}，删除 ${removedIds.size} 个语音条目"
    }

    /**
     * Looks only at the private voices folder. Each candidate pack that is not the folder itself
     * and not at or under a referenced pack root is deleted. A deletion failure is logged, and the
     * loop moves on to the next pack.
     */
    fun deleteUnreferencedPacks() {
        val voicesRoot = runCatching { voicesDir().canonicalFile }.getOrNull()
        if (voicesRoot == null || !voicesRoot.isDirectory) return
        val referenced = repo().get().voices.mapNotNullTo(HashSet()) { entry -> canonicalDirOf(entry) }
        val candidates = runCatching { VoicePackUtils.collectCandidates(arrayOf<File?>(voicesRoot)) }.getOrDefault(emptyList())
        for (root in candidates) {
            val path = canonicalPathString(root)
            if (path == voicesRoot.path) continue
            if (referenced.any { reference -> path == reference || path.startsWith("$reference${File.separator}") }) continue
            runCatching {
                deleteRecursively(root.canonicalFile.toPath())
                Log.i(TAG, "Deleted unreferenced private voice pack $path")
            }.onFailure { Log.w(TAG, "Could not delete unreferenced private voice pack $path", it) }
        }
    }

    /**
     * Sets confirmDelete under the manager's lock. Nothing happens while a delete or cancel is in
     * progress, or when no models are present, unless the last delete failed.
     */
    fun showModelDeleteConfirmation() {
        val manager = modelManager
        synchronized(manager.lock) {
            val value = manager.state.value
            val state = value.status
            if (state == PackState.DELETING || state == PackState.CANCELING ||
                !value.modelsPresent && state != PackState.DELETE_FAILED
            ) return
            manager.state.value = value.copy(confirmDelete = true)
        }
    }

    /** Stops a model download or load under way; models already downloaded stay. */
    fun cancelLanguageEnhancement() = modelManager.cancel()

    fun confirmLanguageEnhancementDownload() = modelManager.download()

    fun confirmLanguageEnhancementDeletion() = modelManager.delete()

    /** The enhancement switch: turns the model detector off when it is on, else verifies and enables it. */
    fun updateLanguageEnhancement() = modelManager.run { if (state.value.enabled) cancel() else verify() }

    /**
     * Clears the delete prompt in any state.
     */
    fun dismissLanguageEnhancementDeletion() {
        val manager = modelManager
        synchronized(manager.lock) {
            manager.state.value = manager.state.value.copy(confirmDelete = false)
        }
    }

    /**
     * Changes state only while a download confirmation is pending; in any other status this call
     * does nothing.
     */
    fun dismissLanguageEnhancementDownload() {
        val manager = modelManager
        synchronized(manager.lock) {
            if (manager.state.value.status == PackState.CONFIRM_DOWNLOAD) {
                manager.state.value = manager.state.value.copy(
                    status = PackState.CANCELED,
                    message = "已取消，继续使用基础检测",
                )
            }
        }
    }

    /**
     * Throws IllegalStateException before onCreate has set the repository.
     */
    fun repo(): VoiceRepository = voiceRepo ?: error("Application not initialized")

    /** The voice catalog, as the screen's catalog loads read it. */
    fun load() = (voiceCatalogLoader ?: error("Application not initialized")).loadCatalog()

    /**
     * An unmatched name, null included, maps to the cf engine. "vauto" uses checkNotNull, which
     * also throws IllegalStateException, but with its own message.
     */
    fun bridge(bridge: String?): EngineBridge = when (bridge) {
        "legacy" -> legacyEngine ?: throw IllegalStateException("Application not initialized")
        "vex" -> vexEngine ?: throw IllegalStateException("Application not initialized")
        "vauto" -> checkNotNull(vautoEngine)
        else -> cfEngine ?: throw IllegalStateException("Application not initialized")
    }

    /**
     * Loaded once under this object's monitor. Because loadPunctuation returns an empty index on
     * failure, that empty index is cached too.
     */
    fun languageIndex(): LanguageIndex = synchronized(this) {
        languageDataCache ?: loadPunctuation().also { languageDataCache = it }
    }

    /**
     * The first read builds the downloader and manager and starts the manager. Later reads return
     * the cached manager. Creation holds modelStateLock and then this object's monitor.
     */
    val modelManager: ModelManager
        get() = synchronized(modelStateLock) {
            modelManagerCache ?: run {
                val downloader = synchronized(this) {
                    modelDownloader ?: ModelDownloader(File(filesDir, "language-models/language-model-v1")).also {
                        modelDownloader = it
                    }
                }
                ModelManager(
                    downloader,
                    AppSettingsAction(this, 1) as () -> Boolean,
                    SettingsCallback(this, 0),
                    DispatchFunction(0.toByte(), 0),
                ).also { modelManagerCache = it; it.start() }
            }
        }

    /**
     * Builds the rule detector for the enabled languages, which are the stored detection set or,
     * if none is stored, every registered language. It reuses the cached detector when the set is
     * unchanged. If the model manager is enabled and holds a detector, a new combined detector is
     * returned instead.
     */
    fun buildDetector(): LanguageDetector {
        val preferences = getSharedPreferences("sv_voice_settings", MODE_PRIVATE)
        getSharedPreferences("sv_engine", MODE_PRIVATE)
        // An existing manager is always used. A new one is created only when enhancement is
        // switched on in preferences, so reading this does not start model loading otherwise.
        val manager = modelManagerCache ?: if (
            preferences.getBoolean("detection/enhancement", false)
        ) modelManager else null
        val registered = repo().get().byLanguage.keys
        val enabled = Collections.unmodifiableSet(
            HdrPackageParser.leadingHeaderWords(
                if (preferences.contains("detection/languages")) preferences.getStringSet(
                    "detection/languages",
                    emptySet(),
                ) else registered,
            ),
        )
        // Only languages the rule detector supports are kept. For example, an enabled set of {zho,
        // eng, xyz} becomes {zho, eng} when xyz is not in supportedLanguages.
        val ruleLanguages = enabled.intersect(LanguageDetector.supportedLanguages)
        val detector = synchronized(this) {
            detectorCache
                ?.takeIf { it.enabledLanguages == ruleLanguages }
                ?: LanguageUtils.buildProfiles(
                    ruleLanguages,
                    LanguageUtils.loadProfiles(
                        ruleLanguages,
                        AssetReader(3, this),
                    ).rulesByLanguage.values,
                ).also { detectorCache = it }
        }
        if (manager != null) {
            // Reads the model detector under the manager's lock, and only while the state says
            // enabled.
            val model = synchronized(manager.lock) {
                val current = manager.detector
                if (manager.state.value.enabled) current else null
            } as LanguageDetector?
            if (model != null) {
                // The combined detector is built again on each call and is not cached; only the
                // rule detector is.
                return LanguageDetector(
                    detector.rulesByLanguage.values,
                    model.primaryModel,
                    model.fallbackModel,
                    ruleLanguages.toSet(),
                    model.useRules,
                )
            }
        }
        return detector
    }

    /**
     * Returns null unless the base language is enabled, has an entry in ISO3_TO_ANDROID, and the
     * emoji table loaded without error and has entries. For example, "eng-usa" is checked as "eng"
     * and maps to "en".
     */
    fun localizedEmojiNames(lang3: String): LocalizedEmojiNames? {
        val language = lang3.substringBefore('-')
        val preferences = getSharedPreferences("sv_voice_settings", MODE_PRIVATE)
        getSharedPreferences("sv_engine", MODE_PRIVATE)
        val registered = repo().get().byLanguage.keys
        val enabled = Collections.unmodifiableSet(
            HdrPackageParser.leadingHeaderWords(
                if (preferences.contains("detection/languages")) preferences.getStringSet(
                    "detection/languages",
                    emptySet(),
                ) else registered,
            ),
        )
        if (language in enabled) {
            val android = ISO3_TO_ANDROID[language]
            if (android != null) {
                val names = synchronized(this) {
                    emojiNames ?: loadEmojiNames().also { emojiNames = it }
                }
                if (names.error == null && (names.entries as List<*>).isNotEmpty()) {
                    return LocalizedEmojiNames(names, 2, android)
                }
            }
        }
        return null
    }

    /**
     * On failure this returns an empty table that carries the error text, which makes
     * localizedEmojiNames return null.
     */
    fun loadEmojiNames(): EmojiI18nTable = try {
        loadEmojiI18nTable(assets)
    } catch (error: Exception) {
        Log.w(TAG, "Emoji i18n names unavailable", error)
        EmojiI18nTable(emptyList(), emptyMap(), emptyMap(), emptyArray<Array<String>>(), emptyList(), emptyMap(), error.toString())
    }

    /**
     * On failure this returns an empty index instead of throwing, and the failure is only logged.
     */
    fun loadPunctuation(): LanguageIndex = try {
        loadPunctuationData(assets)
    } catch (error: Exception) {
        Log.w(TAG, "Punctuation data unavailable", error)
        LanguageIndex(
            emptyList(), emptyMap(), emptyMap(), -1, emptyArray<Array<String>>(), emptyArray<Array<String>>(),
            emptyArray<String>(), emptyArray<String>(), emptyArray<String>(), emptyArray<String>(),
            emptyList(), emptySet(), emptyMap(),
        )
    }

    /**
     * Synchronized because it changes emojiLoaded, speechSequence and the access-ordered
     * emojiCache, none of which are guarded otherwise. Text is scanned by code point, and nothing
     * is loaded unless a listed code point appears. At the first match, the whole text is handed
     * to the replacer once.
     */
    @Synchronized
    fun replaceEmoji(text: String, lang3: String): String {
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            // 码位落在 emoji 相关区段内时才加载名称表并替换
            val isEmoji = codePoint == 169 || codePoint == 174 || codePoint == 8419 ||
                codePoint in 126976 until 129792 || codePoint == 8252 || codePoint == 8265 ||
                codePoint == 8482 || codePoint == 8505 || codePoint == 12336 || codePoint == 12349 ||
                codePoint == 12951 || codePoint == 12953 || codePoint in 8596 until 8602 ||
                codePoint == 8617 || codePoint == 8618 || codePoint in 8986 until 8988 ||
                codePoint == 9000 || codePoint == 9167 || codePoint in 9193 until 9204 ||
                codePoint in 9208 until 9211 || codePoint == 9410 ||
                codePoint in 9642 until 9644 || codePoint == 9654 || codePoint == 9664 ||
                codePoint in 9723 until 9727 || codePoint in 9728 until 9733 ||
                codePoint == 9742 || codePoint == 9745 || codePoint in 9748 until 9750 ||
                codePoint == 9752 || codePoint == 9757 || codePoint == 9760 ||
                codePoint in 9762 until 9764 || codePoint == 9766 || codePoint == 9770 ||
                codePoint in 9774 until 9776 || codePoint in 9784 until 9787 ||
                codePoint in 9792 until 9795 || codePoint in 9800 until 9812 ||
                codePoint == 9823 || codePoint == 9824 || codePoint == 9827 ||
                codePoint in 9829 until 9831 || codePoint == 9832 || codePoint == 9851 ||
                codePoint in 9854 until 9856 || codePoint in 9874 until 9880 ||
                codePoint == 9881 || codePoint in 9883 until 9885 ||
                codePoint in 9888 until 9890 || codePoint == 9895 ||
                codePoint in 9898 until 9900 || codePoint in 9904 until 9906 ||
                codePoint in 9917 until 9919 || codePoint in 9924 until 9926 ||
                codePoint == 9928 || codePoint in 9934 until 9936 || codePoint == 9937 ||
                codePoint in 9939 until 9941 || codePoint in 9961 until 9963 ||
                codePoint in 9968 until 9974 || codePoint in 9975 until 9979 ||
                codePoint == 9981 || codePoint == 9986 || codePoint == 9989 ||
                codePoint in 9992 until 9998 || codePoint == 9999 || codePoint == 10002 ||
                codePoint == 10004 || codePoint == 10006 || codePoint == 10013 || codePoint == 10017 ||
                codePoint in 10024 until 10026 || codePoint in 10035 until 10037 ||
                codePoint == 10052 || codePoint == 10055 || codePoint == 10060 || codePoint == 10062 ||
                codePoint in 10067 until 10070 || codePoint == 10071 ||
                codePoint in 10083 until 10085 || codePoint in 10133 until 10136 ||
                codePoint == 10145 || codePoint == 10160 || codePoint == 10175 ||
                codePoint in 10548 until 10550 || codePoint in 11013 until 11016 ||
                codePoint in 11035 until 11037 || codePoint == 11088 || codePoint == 11093
            if (isEmoji) {
                if (!emojiLoaded) {
                    emojiLoaded = true
                    try {
                        speechSequence = SpeechSequence(assets.open("emoji/names.tsv"))
                    } catch (error: IOException) {
                        Log.w(TAG, "Emoji names unavailable", error)
                    }
                }
                // Without the names table the text comes back unchanged.
                val replacer = speechSequence ?: return text
                val sequenceName = localizedEmojiNames(lang3)
                // Languages other than zho and eng get their own JSON map. If that file is missing
                // or malformed, an empty map is cached, so the read is not attempted again.
                if (lang3 != "zho" && lang3 != "eng") {
                    var names = emojiCache[lang3]
                    if (names == null) {
                        names = try {
                            readJsonPairs(assets.open("emoji/$lang3.json")) as Map<String, String>
                        } catch (_: IOException) {
                            emptyMap()
                        } catch (_: IllegalStateException) {
                            emptyMap()
                        }
                        // Holds at most two languages. Because the map is in access order, its
                        // first key is the least recently used. For example, after fra and then
                        // deu are used, a request for spa evicts fra.
                        if (emojiCache.size >= 2) emojiCache.remove(emojiCache.keys.first())
                        emojiCache[lang3] = names
                    }
                    return replacer.replaceWithNames(text, lang3, names, sequenceName) ?: text
                }
                return replacer.replaceWithNames(text, lang3, emptyMap(), sequenceName) ?: text
            }
            // Steps over two chars for a supplementary code point, so surrogate halves are never
            // examined on their own.
            index += Character.charCount(codePoint)
        }
        return text
    }

    /**
     * App-private folder. It needs no storage permission and is the only folder
     * deleteUnreferencedPacks cleans.
     */
    fun voicesDir(): File = File(filesDir, "voices")

    /**
     * The order matters to packRootUnder, which uses the first folder that contains a path. The
     * last slot is null when external storage is unavailable.
     */
    fun storageDirs(): Array<File?> {
        val external = getExternalFilesDir(null)
        return arrayOf(
            voicesDir(),
            File(Environment.getExternalStorageDirectory(), "voices"),
            File(Environment.getExternalStorageDirectory(), "SmartVoice/voices"),
            external?.let { File(it, "voices") },
        )
    }

    /** 允许回滚或清理语音包的受管语音目录。 */
    fun voiceSearchDirs(): List<File> {
        // Unlike storageDirs, this leaves out the top-level external voices folder, so rollback
        // never deletes packs there.
        val external = getExternalFilesDir(null)
        return listOfNotNull(
            voicesDir(),
            external?.let { File(it, "voices") },
            File(Environment.getExternalStorageDirectory(), "SmartVoice/voices"),
        )
    }

    /**
     * Finds the first storage folder that strictly contains the path and walks up to that folder's
     * direct child. For example, /f/voices/packA/eng/model under /f/voices gives /f/voices/packA.
     * A path outside every folder, or equal to one, gives null.
     */
    @Throws(IOException::class)
    fun packRootUnder(file: File): File? {
        var path = file.canonicalFile.toPath()
        for (root in storageDirs()) {
            val canonicalRoot = root?.canonicalFile?.toPath() ?: continue
            if (path.startsWith(canonicalRoot) && path != canonicalRoot) {
                while (path.parent != null && path.parent != canonicalRoot) {
                    path = path.parent
                }
                return path.toFile()
            }
        }
        return null
    }

    /**
     * Rebuilds each registered voice whose tag is an existing folder from its pack's current HDR
     * metadata, bridge file and catalog entry. Any exception skips that voice. Only entries whose
     * listed fields changed are replaced.
     */
    fun migrateHdrRegistrations() {
        val before = repo().get()
        if (before.voices.isEmpty()) return
        val migrated = ArrayList<VoiceEntry>()
        val replaced = HashSet<String>()
        val voiceCatalogLoader = VoiceCatalogLoader(this)
        before.voices.forEach { old ->
            val file = runCatching { File(old.tag).canonicalFile }.getOrNull()?.takeIf { dir -> dir.isDirectory } ?: return@forEach
            val root = runCatching { packRootUnder(file) }.getOrNull() ?: file
            val match = HdrPackageParser.voiceToBundleOrThrow(root) ?: VoicePackImportContext(UpdateSource.MANUAL, "", "")
            runCatching {
                val catalog = if (match.source == UpdateSource.CATALOG) voiceCatalogLoader.findVoiceForFile(root, match.packageId) else null
                // Only legacy voices inside a voice pack root that is not a broker folder are
                // searched for a more specific candidate. The first candidate whose HDR matches is
                // used, and if none matches the voice's own folder is used.
                val candidates = if (old.bridge == "legacy" && VoicePackUtils.isVoicePackRoot(root) && !VoicePackUtils.isBrokerDir(root)) {
                    VoicePackUtils.discoverVoices(root, catalog)
                } else emptyList()
                val executable = candidates.firstOrNull { candidate ->
                    runCatching { HdrPackageParser.findMatchingHdr(candidate, old, catalog) }.isSuccess
                } ?: file
                val metadata = HdrPackageParser.findMatchingHdr(executable, old, catalog)
                // A .bridge file is honoured only when it names one of the four known bridges.
                // Otherwise the old bridge is kept.
                val bridge = runCatching { File(executable, ".bridge").readText(Charsets.UTF_8).trim() }.getOrNull().let { candidate ->
                    when (candidate) {
                        "cf", "legacy", "vex", "vauto" -> candidate
                        else -> old.bridge
                    }
                }
                val type = VoiceClassifier.resolveCatalogType(VoiceClassifier.detectFromMetadata(metadata), match)
                metadata.toVoiceEntry(bridge, executable.path, old, catalog, type.key.takeUnless { type == ModelTier.UNKNOWN })
            }.getOrNull()?.let { updated ->
                if (updated.id != old.id || updated.model != old.model || updated.lang3 != old.lang3 || updated.country3 != old.country3 || updated.variant != old.variant || updated.bridge != old.bridge || updated.tag != old.tag || updated.priority != old.priority || updated.tier != old.tier || updated.sampleRate != old.sampleRate) {
                    migrated += updated
                    replaced += old.id
                }
            }
        }
        if (migrated.isEmpty()) return
        // The registry is saved first. On IOException the migration is only logged, and the live
        // repository stays as restored.
        try {
            val replacement = VoiceRepository()
            replacement.addVoices(before.voices.filterNot { it.id in replaced })
            replacement.replaceVoices(migrated)
            requireRegistry().save(replacement.get().voices)
            repo().removeVoices(replaced)
            repo().replaceVoices(migrated)
            VoiceSettings(this).removeVoices(replaced + migrated.map { it.id })
            Log.i(TAG, "Migrated ${migrated.size} stale HDR voice registrations")
        } catch (e: IOException) {
            Log.w(TAG, "HDR voice registration migration skipped", e)
        }
    }

    /**
     * Logs storage use only in diagnostic mode. That mode is read from diagnostics/enabled, then
     * diagnostics/full_text_logcat, then the default; a preference error also means the default.
     */
    fun logStorageUsage() {
        val context = DiagnosticLog.appContext
        val diagnosticMode = if (context != null) {
            runCatching {
                val preferences = context.getSharedPreferences("sv_voice_settings", 0)
                preferences.getBoolean(
                    "diagnostics/enabled",
                    preferences.getBoolean("diagnostics/full_text_logcat", DiagnosticLog.defaultEnabled),
                )
            }.getOrDefault(DiagnosticLog.defaultEnabled)
        } else DiagnosticLog.defaultEnabled
        if (diagnosticMode) runCatching {
            listOfNotNull(filesDir, cacheDir, codeCacheDir, getExternalFilesDir(null), externalCacheDir).forEach { root ->
                val size = directorySize(root, HashSet())
                Log.i(TAG, "storage ${root.absolutePath}=${size / 1024}KB")
                if (size > 0L) {
                    (root.listFiles() ?: emptyArray()).sortedWith(SortComparator(0, this)).take(6).forEach { item ->
                        Log.i(TAG, "storage   ${item.name}=${directorySize(item, HashSet()) / 1024}KB")
                    }
                }
            }
        }
    }

    /**
     * Shared helpers for path handling and size counting.
     */
    companion object {
        private const val TAG = "Vocalizer"

        /**
         * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var instance: VocalizerApp

        /** Read by app.voice's file helpers when they start; it carries no value. */
        @JvmField
        val names = 0

        @JvmField
        val BUNDLED_PACKS = arrayOf("voicepacks/mnc.zip", "voicepacks/english-en-us.zip")

        /**
         * Maps three-letter codes to Android resource qualifiers, where -r marks a region and heb
         * and ind use Android's older iw and in. A language not listed gets no localized emoji
         * names.
         */
        @JvmField
        val ISO3_TO_ANDROID: Map<String, String> = mapOf(
            "ara" to "ar", "bul" to "bg", "cat" to "ca",
            "ces" to "cs", "dan" to "da", "deu" to "de",
            "ell" to "el", "eng" to "en", "fas" to "fa",
            "fin" to "fi", "fra" to "fr", "heb" to "iw",
            "hin" to "hi", "hrv" to "hr", "hun" to "hu",
            "iii" to "zh-rCN", "ind" to "in", "ita" to "it",
            "jpn" to "ja", "kan" to "kn", "kor" to "ko",
            "mar" to "mr", "msa" to "ms", "nld" to "nl",
            "nob" to "nb", "pol" to "pl", "por" to "pt-rPT",
            "ron" to "ro", "rus" to "ru", "slk" to "sk",
            "slv" to "sl", "spa" to "es", "swe" to "sv",
            "tam" to "ta", "tel" to "te", "tha" to "th",
            "tur" to "tr", "ukr" to "uk", "vie" to "vi",
            "yue" to "zh-rHK", "zho" to "zh-rCN",
        )

        /** 统计目录占用，硬链接按设备号与 inode 只计一次。 */
        @JvmStatic
        fun directorySize(file: File, seen: HashSet<Pair<Long, Long>>): Long {
            // A symbolic link counts as its own size and is not followed.
            if (Files.isSymbolicLink(file.toPath())) return fileSize(file)
            var total = 0L
            if (file.isFile) {
                // The device and inode come from the unix attribute view. Where that view is
                // unavailable the key is null and the file is counted every time.
                val key = runCatching {
                    Pair(
                        Files.getAttribute(file.toPath(), "unix:dev") as Long,
                        Files.getAttribute(file.toPath(), "unix:ino") as Long,
                    )
                }.getOrNull()
                // A file whose key is already in seen falls through and adds 0.
                if (key == null || seen.add(key)) return file.length()
            } else {
                // Recurses into children. A folder that cannot be listed adds 0.
                file.listFiles()?.forEach { child -> total += directorySize(child, seen) }
            }
            return total
        }

        @JvmStatic
        fun fileSize(file: File): Long {
            // Reads the link's own attributes without following it. A failure counts as 0.
            if (Files.isSymbolicLink(file.toPath())) return runCatching {
                Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).size()
            }.getOrDefault(0L)
            if (file.isFile) return file.length()
            var total = 0L
            // Unlike directorySize, this keeps no seen-set, so hard links are counted once per
            // path.
            file.listFiles()?.forEach { child -> total += fileSize(child) }
            return total
        }

        @JvmStatic
        fun rollbackPack(existingIdentities: VoiceRegistry, app: VocalizerApp, pack: File) {
            // Paths listed in existingIdentities existed before the import and are never deleted.
            val key = VoicePackUtils.canonicalPathOf(pack)
            if ((existingIdentities.names as Set<*>).contains(key)) return
            try {
                val path = pack.canonicalFile.toPath()
                for (root in app.voiceSearchDirs()) {
                    val rootPath = root.canonicalFile.toPath()
                    // Deletes only a path strictly inside a managed search folder; a folder itself
                    // is never deleted. An IOException is logged.
                    if (path.startsWith(rootPath) && path != rootPath) {
                        deleteRecursively(path)
                        return
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, "Could not roll back imported pack $pack", e)
            }
        }

        @JvmStatic
        fun canonicalPathString(file: File): String = try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }

        @JvmStatic
        fun ensureDir(dir: File) {
            // A folder that already exists is left alone. A failed mkdirs is logged and not
            // thrown.
            if (!dir.isDirectory && !dir.mkdirs()) {
                Log.w(TAG, "Cannot create voice directory $dir")
            }
        }

        @JvmStatic
        fun isInsideAny(file: File, roots: HashSet<String>): Boolean {
            val path = canonicalPathString(file)
            return roots.any { it == path || it.startsWith("$path${File.separator}") }
        }
    }
}
