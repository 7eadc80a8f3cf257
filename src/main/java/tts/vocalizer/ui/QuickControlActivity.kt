/*
 * starts the tts service and installs a compose lifecycle observer when created, then passes both
 * the launch intent and any later intent delivered through onNewIntent to handleAutotestIntent,
 * which either imports a voice pack file or starts an autotest on a background thread.
 */
package tts.vocalizer.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.voice.ui.ObserveActivityLifecycle
import app.voice.ui.WindowSetup
import tts.vocalizer.TtsService
import tts.vocalizer.VocalizerApp
import java.io.File

class QuickControlActivity : ComponentActivity() {

    /**
     * debug hooks driven by an `autotest` extra: with a non-blank `import`
     * path the voice pack file at that path is imported; otherwise the
     * autotest runs on a background thread.
     */
    fun handleAutotestIntent(intent: Intent?) {
        // intents without an autotest extra are ignored, so a normal launch does nothing here.
        if (intent == null || !intent.hasExtra("autotest")) return
        val importPath = intent.getStringExtra("import")?.takeIf { it.isNotBlank() }
        if (importPath != null) {
            val file = File(importPath)
            if (!file.isFile) { Log.e("Vocalizer", "import diagnostics: file missing $importPath"); return }
            // when the application is not a VocalizerApp, the import is skipped without logging.
            val vcl = application as? VocalizerApp ?: return
            Log.i("Vocalizer", "import diagnostics: start $importPath (${file.length()} bytes)")
            vcl.importVoicePack(Uri.fromFile(file))
            return
        }
        val which = intent.getIntExtra("autotest", -1)
        // repeat count is clamped to 1..20 (50 becomes 20, 0 becomes 1); rate defaults to 100 and
        // is clamped to 0..500.
        val suite = intent.getIntExtra("autotest_repeat", 1).coerceIn(1, 20)
        val rate = intent.getIntExtra("autotest_rate", 100).coerceIn(0, 500)
        // text is null when absent, otherwise cut to 4000 characters.
        val text = intent.getStringExtra("autotest_text")?.take(4000)
        Thread({ runAutoTest(text, which, suite, rate) }, "sv-autotest").start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowSetup.configure(this)
        super.onCreate(savedInstanceState)
        // launching the controller also starts the tts service
        runCatching { startService(Intent(this, TtsService::class.java)) }
        setContent { ObserveActivityLifecycle(this) }
        handleAutotestIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent)
        handleAutotestIntent(intent)
    }
}
