package tts.vocalizer

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioFormat
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeechService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import app.download.HttpDownloader
import app.download.TestFileServer
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import android.speech.tts.TextToSpeech

/**
 * The start (README, "Run the app"): boots the app from its manifest under Robolectric and does
 * the host's part for one component, named by -Dstart: "service" (default) makes one request to
 * the TTS service as the framework does and writes the audio as a WAV file; an activity class
 * name starts that activity with the given extras and clicks, prints its result and the screen's
 * text, and saves a screenshot. -Dimport installs voice packs (ZIP or MSI paths, comma-separated)
 * through the app's own import first; -Dpacks copies pack folders into the app's voice folder and
 * runs its start-up scan on them, as if they had been there when it started; -Dserve serves a directory on 127.0.0.1 as the download
 * host. Not part of the default test set: run it with -Dtest=StartDriver.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDriver {
    private fun option(name: String, default: String? = null): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    private val out = File(option("out", "target/start")!!).apply { mkdirs() }

    @Test
    fun start() {
        ShadowLog.clear()
        // The clock moves as a device's does: a frame every 16 ms while the driver lets time pass
        // (pump), and the coroutines' delays (a snackbar's timeout) on the same clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        System.setProperty("kotlinx.coroutines.main.delay", "true")
        val server = option("serve")?.let { TestFileServer(File(it), Files.createTempDirectory("serve").toFile()) }
        try {
            server?.let { println("download host: ${HttpDownloader.host}") }
            val app = ApplicationProvider.getApplicationContext<Application>()
            println("application: ${app.javaClass.name}")
            bindProbeService(app)
            awaitIdle(app)
            option("packs")?.split(',')?.forEach { path -> File(path).copyRecursively(File(app.filesDir, "voices/" + File(path).name)) }
            if (option("packs") != null) {
                app.javaClass.getMethod("requireExecutor").invoke(app).let { it as java.util.concurrent.ExecutorService }
                    .execute(Class.forName("app.tts.service.StartupTask").getConstructor(app.javaClass, Int::class.java).newInstance(app, 1) as Runnable)
                awaitIdle(app)
            }
            option("import")?.split(',')?.forEach { path ->
                app.javaClass.getMethod("importVoicePack", Uri::class.java).invoke(app, Uri.fromFile(File(path)))
                awaitIdle(app)
            }
            when (val target = option("start", "service")!!) {
                "service" -> speak()
                else -> showActivity(Class.forName(target).asSubclass(Activity::class.java))
            }
            println("log:")
            ShadowLog.getLogsForTag("Vocalizer").forEach { println("  ${it.msg}") }
        } finally {
            server?.close()
        }
    }

    /** Waits for the app's start-up and import work: its refresh flag and its single-thread executor. */
    private fun awaitIdle(app: Application) {
        val refreshing = app.javaClass.getMethod("isRefreshing")
        val executor = app.javaClass.getField("executor").get(app) as java.util.concurrent.ExecutorService
        // The probe service answers on the main looper, so it runs while the executor works.
        val queued = executor.submit {}
        while (!queued.isDone || refreshing.invoke(app) == true) {
            tick()
            Thread.sleep(20)
        }
        pump()
        println("app: ${app.javaClass.getMethod("getRefreshMessage").invoke(app)}")
    }

    private var activity: Activity? = null
    private var message: String? = null

    /** 16 ms pass on the main thread: a frame, if one is asked for, and the work that falls due. */
    private fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // A snackbar's message (a live region that can be dismissed) is printed when it shows.
        val shown = activity?.let(::semanticNodes)?.firstOrNull { SemanticsActions.Dismiss in it.config && SemanticsProperties.LiveRegion in it.config }
            ?.let { walk(it).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }.joinToString(" ") }
        if (shown != message && shown != null) println("message: $shown")
        message = shown
    }

    /**
     * Time passes while the main thread has work: what is due runs, then frame after frame while one
     * is asked for or work falls due within the frame, for at most [frames] frames (2 s), so that
     * what asks for every frame (an open dropdown's popup polls its position so) can't hold the run.
     */
    private fun pump(frames: Int = 120) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val choreographer = Choreographer.getInstance()
        val scheduled = Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }
        repeat(frames) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (scheduled.getBoolean(choreographer) || next in 1..SystemClock.uptimeMillis() + 16) tick() else return
        }
    }

    /**
     * One request to the service: the -D options', or what an activity spoke through its TextToSpeech
     * client ([text], the voice's language, country and name, the client's extras). Returns the callback.
     */
    internal fun speak(
        text: String = option("text", "你好，世界。Hello world.")!!, lang: String? = null, country: String? = null,
        voice: String? = option("voice"), extras: Bundle? = null,
    ): RecordingCallback {
        val service = Robolectric.buildService(Class.forName("tts.vocalizer.TtsService").asSubclass(Service::class.java)).create().get() as TextToSpeechService
        val params = Bundle(extras ?: Bundle()).apply {
            option("rate")?.let { putInt("rate", it.toInt()) }
            option("pitch")?.let { putInt("pitch", it.toInt()) }
        }
        val request = SynthesisRequest(text, params)
        fun set(name: String, vararg args: Any) =
            SynthesisRequest::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
                .apply { isAccessible = true }.invoke(request, *args)
        set("setLanguage", lang ?: option("lang", "zho")!!, country ?: option("country", "")!!, option("variant", "")!!)
        set("setSpeechRate", option("rate", "100")!!.toInt())
        set("setPitch", option("pitch", "100")!!.toInt())
        voice?.let { set("setVoiceName", it) }
        val callback = RecordingCallback()
        TextToSpeechService::class.java.getDeclaredMethod("onSynthesizeText", SynthesisRequest::class.java, SynthesisCallback::class.java)
            .apply { isAccessible = true }.invoke(service, request, callback)
        val wav = File(out, option("wav", "speech.wav")!!)
        callback.writeWav(wav)
        val seconds = if (callback.rate > 0) callback.pcm.size() / (2.0 * callback.channels * callback.rate) else 0.0
        println("request: text=\"${request.charSequenceText}\" lang=${request.language}-${request.country} rate=${request.speechRate} pitch=${request.pitch} voice=${request.voiceName}")
        println("callback: ${callback.calls.joinToString(", ")}")
        println("audio: ${callback.rate} Hz, ${callback.channels} channel(s), ${callback.pcm.size()} bytes, %.2f s -> $wav".format(seconds))
        service.onDestroy()
        return callback
    }

    private fun showActivity(type: Class<out Activity>) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), type)
        option("action")?.let { intent.action = it }
        option("extras")?.split(';')?.filter { it.contains('=') }?.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            value.toIntOrNull()?.let { intent.putExtra(key, it) } ?: intent.putExtra(key, value)
        }
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        this.activity = activity
        // What the activity started: an import on the app's executor, an autotest on its own thread.
        awaitIdle(activity.application)
        Thread.getAllStackTraces().keys.filter { it.name == "sv-autotest" }.forEach { it.join() }
        // The framework connects a TextToSpeech client to the engine it names (this app's TtsService).
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        option("click")?.split(',')?.forEach { step ->
            // "long:<label>" long-presses, "type:<label>=<text>" types into the field, else a click.
            val (verb, target) = if (step.startsWith("long:") || step.startsWith("type:")) step.substringBefore(':') to step.substringAfter(':') else "click" to step
            val label = if (verb == "type") target.substringBefore('=') else target
            val key = when (verb) { "long" -> SemanticsActions.OnLongClick; "type" -> SemanticsActions.SetText; else -> SemanticsActions.OnClick }
            // A control that shows after background work (a catalog load) is waited for, up to 10 s.
            var upward = false
            val found = (0 until 200).firstNotNullOfOrNull { tries ->
                val named = semanticNodes(activity).filter { node ->
                    label.removePrefix("tag:") == node.config.getOrNull(SemanticsProperties.TestTag) ||
                        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                        node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
                }
                // Of a label that stands twice, the one in a control comes first.
                named.firstOrNull { node -> generateSequence(node) { it.parent }.any { key in it.config } } ?: named.firstOrNull()
                    ?: viewNamed(activity, label) ?: null.also {
                        // A control below the fold is scrolled to, as a user would; from the end of the list, one above it.
                        if (tries % 10 == 9) semanticNodes(activity).lastOrNull { SemanticsActions.ScrollBy in it.config }?.config?.let { list ->
                            list.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { if (it.value() >= it.maxValue()) upward = true else if (it.value() <= 0f) upward = false }
                            list[SemanticsActions.ScrollBy].action?.invoke(0f, if (upward) -300f else 300f)
                        }
                        Thread.sleep(50); pump()
                    }
            } ?: error("nothing to $verb: $label")
            when (found) {
                // A classic View inside the screen (a Button in an AndroidView) takes the touch itself.
                is View -> if (verb == "long") found.performLongClick() else if (verb == "type") (found as TextView).text = target.substringAfter('=') else found.performClick()
                // A text or an icon acts through the control that holds it, or else the control in its row (a switch).
                is SemanticsNode -> generateSequence(found) { it.parent }.let { up -> up.firstOrNull { key in it.config } ?: up.firstNotNullOfOrNull { walk(it).firstOrNull { node -> key in node.config } } }
                    ?.config?.get(key)?.action?.let { action ->
                        @Suppress("UNCHECKED_CAST")
                        if (verb == "type") (action as (AnnotatedString) -> Boolean)(AnnotatedString(target.substringAfter('='))) else (action as () -> Boolean)()
                    } ?: error("no control to $verb: $label")
            }
            pump()
            startedActivities(activity)
        }
        // The work the clicks started (an import, a download) ends first, and what the screen
        // times (a snackbar's queue) runs out, at most 30 s.
        if (option("click") != null) {
            awaitIdle(activity.application)
            startedActivities(activity)
            val until = SystemClock.uptimeMillis() + 30_000
            while (SystemClock.uptimeMillis() < until) {
                val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
                if (next == 0L) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, next - SystemClock.uptimeMillis())))
                pump()
            }
        }
        // What the activity spoke through that client reaches the service as the framework hands it on.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }?.takeIf { it.lastSpokenText != null }?.let { client ->
            speak(client.lastSpokenText, client.currentVoice?.locale?.language, client.currentVoice?.locale?.country, client.currentVoice?.name, ShadowTextToSpeech.getLastParams())
        }
        // -Dtext: a request to the service after the clicks, in the same app, so what the screen set is heard.
        if (option("text") != null) speak()
        val shadow = shadowOf(activity)
        println("activity: ${type.name} finishing=${activity.isFinishing} result=${shadow.resultCode}")
        shadow.resultIntent?.extras?.let { extras -> extras.keySet().sorted().forEach { println("  extra $it=${extras.get(it)}") } }
        val root = activity.window.decorView
        println("screen:")
        textOf(root).forEach { println("  $it") }
        semanticNodes(activity).forEach { node ->
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()).forEach { println("  $it") }
            // A field's text, a dropdown's choice and a switch's state, in brackets.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            node.config.getOrNull(SemanticsProperties.StateDescription)?.let { println("  [${listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(), it).joinToString(": ")}]") }
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("  [$it]") }
        }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(out, option("png", "screen.png")!!)
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        }
    }

    private fun textOf(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A shown View whose text, description or tag is [label] (the screen's classic Button), in the activity's window. */
    private fun viewNamed(activity: Activity, label: String): View? = views(activity.window.decorView).firstOrNull { view ->
        view.isShown && ((view as? TextView)?.text?.toString() == label || view.contentDescription?.toString() == label || view.tag == label.removePrefix("tag:"))
    }

    /**
     * Prints what the activity started, as the system would get it (a chooser's inner intent too),
     * and answers a request for a document with -Dresult's file as the user's pick.
     */
    private fun startedActivities(activity: Activity) {
        fun describe(intent: Intent): String = listOfNotNull(
            intent.action?.let { "action=$it" }, intent.data?.let { "data=$it" }, intent.type?.let { "type=$it" }, intent.component?.let { "component=${it.className}" },
            intent.extras?.let { extras -> extras.keySet().sorted().joinToString(", ", "extras: ") { "$it=${extras.get(it).let { v -> (v as? Array<*>)?.contentToString() ?: v }}" } },
        ).joinToString(" ")
        while (true) {
            val intent = shadowOf(activity.application).nextStartedActivity ?: return
            println("started: ${describe(intent)}")
            (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))?.let { println("  chooser's intent: ${describe(it)}") }
            val result = option("result")
            if (result != null && intent.action in listOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT)) {
                println("  answered: ${Uri.fromFile(File(result))}")
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(result))))
                pump()
            }
        }
    }

    private fun semanticNodes(activity: Activity): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The activity's window and the windows it opened (dialogs, menus), as the window manager holds them.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return (listOf(activity.window.decorView) + windows.filterIsInstance<View>().filter { it !== activity.window.decorView })
            .flatMap(::roots).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** The framework's callback, recording each call and the audio. */
    internal class RecordingCallback : SynthesisCallback {
        val calls = ArrayList<String>()
        val pcm = java.io.ByteArrayOutputStream()
        var rate = 0
        var channels = 1
        private var audioCalls = 0
        private var started = false
        private var finished = false

        override fun getMaxBufferSize() = 8192
        override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int {
            rate = sampleRateInHz
            channels = channelCount
            started = true
            calls += "start($sampleRateInHz Hz, ${if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) "16-bit" else "format $audioFormat"}, $channelCount ch)"
            return 0
        }
        override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int): Int {
            pcm.write(buffer, offset, length)
            if (audioCalls++ == 0) calls += "audioAvailable"
            return 0
        }
        override fun done(): Int {
            finished = true
            calls += "audioAvailable x$audioCalls"
            calls += "done"
            return 0
        }
        override fun error() = error(-3)
        override fun error(errorCode: Int) {
            finished = true
            calls += "error($errorCode)"
        }
        override fun hasStarted() = started
        override fun hasFinished() = finished

        fun writeWav(file: File) {
            val data = pcm.toByteArray()
            DataOutputStream(FileOutputStream(file)).use { wav ->
                fun le32(v: Int) = wav.writeInt(Integer.reverseBytes(v))
                fun le16(v: Int) = wav.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
                wav.writeBytes("RIFF"); le32(36 + data.size); wav.writeBytes("WAVEfmt ")
                le32(16); le16(1); le16(channels); le32(rate); le32(rate * channels * 2); le16(channels * 2); le16(16)
                wav.writeBytes("data"); le32(data.size); wav.write(data)
            }
        }
    }
}
