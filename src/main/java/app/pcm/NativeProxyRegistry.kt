/*
 * Keeps native SynthesisProxy instances behind numeric handles, so callers such as VexEngine hold
 * only a Long. loadNative loads the proxy class once and caches the outcome, and createHandle
 * depends on it. The other methods look the handle up in the shared concurrent map and do nothing,
 * or return an error code, when it is absent. Every proxy call runs inside runCatching, so native
 * or JVM failures are logged and turned into 0, -1 or -3, or ignored, rather than thrown.
 * VexEngine.release removes and destroys entries through the public map.
 */
package app.pcm

import android.speech.tts.TextToSpeech
import android.util.Log
import tts.vocalizer.engine.PcmSink
import vocalizer_e.tts.SynthesisProxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object NativeProxyRegistry {
    val handles = ConcurrentHashMap<Long, ProxyHolder>()
    private val nextHandle = AtomicLong(1)
    @Volatile private var initAttempted = false
    @Volatile private var nativeLoaded = false

    @Synchronized
    fun loadNative(): Boolean {
        // Only one attempt is made per process; later calls, even after a failure, return the
        // cached result without retrying.
        if (initAttempted) return nativeLoaded
        initAttempted = true
        return runCatching {
            // Class.forName with initialize=true runs the class's static initialization here, so a
            // failure surfaces now instead of at the first constructor call.
            Class.forName(SynthesisProxy::class.java.name, true, SynthesisProxy::class.java.classLoader)
            nativeLoaded = true
        }.onFailure { Log.w("Vocalizer", "VEX SynthesisProxy/native wrapper load failed", it) }.isSuccess
    }

    fun createHandle(libraryDir: String?, dataPath: String): Long {
        if (!loadNative()) return 0L
        return runCatching {
            val proxy = SynthesisProxy(libraryDir, dataPath)
            // data == 0 is taken as a failed native creation: the proxy is destroyed and 0 is
            // returned, which callers treat as no handle.
            if (proxy.data == 0) {
                runCatching { proxy.destroy() }
                Log.w("Vocalizer", "VEX SynthesisProxy.create returned data=0")
                return@runCatching 0L
            }
            // 0 is reserved as the no-handle value, so if the counter ever reaches 0, the id 1 is
            // used instead.
            val id = nextHandle.getAndIncrement().takeIf { it != 0L } ?: 1L
            handles[id] = ProxyHolder(proxy)
            id
        }.onFailure { Log.w("Vocalizer", "VEX SynthesisProxy instance creation failed", it) }.getOrDefault(0L)
    }

    fun loadLanguage(id: Long, language: String, country: String, variant: String): Int {
        val holder = handles[id] ?: return -1
        return runCatching {
            // Slashes in the variant are turned into dashes before reaching the proxy, e.g. "a/b"
            // becomes "a-b".
            holder.proxy.loadLanguage(language, country, variant.replace('/', '-'))
        }.onFailure {
            Log.w("Vocalizer", "VEX loadLanguage failed: $language-$country-$variant", it)
        }.getOrDefault(-1)
    }

    fun setProperty(property: Int, value: Int, id: Long) {
        val holder = handles[id] ?: return
        runCatching { holder.proxy.setProperty(property, value) }
            .onFailure { Log.w("Vocalizer", "VEX setProperty failed: key=$property value=$value", it) }
    }

    fun synthesizeText(id: Long, text: String?, sink: PcmSink): Int {
        val holder = handles[id] ?: return TextToSpeech.ERROR
        val callback = SynthesisCallbackAdapter(sink)
        val rc = runCatching {
            holder.proxy.synthesizeText(text, callback)
        }.onFailure {
            Log.w("Vocalizer", "VEX synthesizeText failed", it)
            sink.fail(-3)
        }.getOrDefault(-3)
        // An error recorded by the callback wins over the proxy's return code: if the proxy
        // returns SUCCESS but a sink write reported -5, the result is -5.
        val callbackError = callback.lastError
        return if (callbackError != TextToSpeech.SUCCESS) callbackError else rc
    }

    fun stopHandle(id: Long) {
        val holder = handles[id] ?: return
        runCatching { holder.proxy.stop() }
            .onFailure { Log.w("Vocalizer", "VEX stop failed", it) }
    }
}
