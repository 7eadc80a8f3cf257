/*
 * Singleton JNI bridge that loads the vauto_jni library once, when the class initializes, and
 * exposes native calls that work on a long handle, which create returns. Callers check
 * ensureLoaded before any native call; it throws IllegalStateException when loading failed.
 */
package tts.vocalizer.engine;

import t1.h_2;
import kotlin.Unit;

import app.voice.VoiceUtilsKt;

/** BET1 本地桥，只加载 libvauto_jni.so。 */
public final class VautoNative {
    public static final VautoNative INSTANCE = new VautoNative();

    private static final boolean loaded;

    static {
        // Any Throwable from loadLibrary is caught instead of breaking class initialization, and
        // loaded is false exactly when the captured result is an h_2 instance.
        Object result;
        try {
            System.loadLibrary("vauto_jni");
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = VoiceUtilsKt.createFailure(e);
        }
        loaded = !(result instanceof h_2);
    }

    private VautoNative() {}

    public final native long create(String executablePath, String workerRoot, String configPath);

    public final native int select(long handle, String language, String voice, String neuralPack, int quality);

    public final native int speak(long handle, byte[] text, VautoPcmCallback callback);

    public final native int params(long handle, int peakBase, int pitchHz);

    public final native int stop(long handle);

    public final native int close(long handle);

    public final void ensureLoaded() {
        if (!loaded) throw new IllegalStateException("BET1 桥不可用：需要 ARM64 应用及可用的32位执行环境");
    }
}
