package com.nuance.android.vocalizer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the legacy engine's Java peer (a device, not rebuilt). Its natives are in the
 * stand-in libVocalizerLegacy.so that LegacyEngine loads from the assets first; without it every
 * call that reaches them throws UnsatisfiedLinkError. initialize() reads the provider's headers,
 * loadVoice() opens the data file of every component the headers name through the provider, and
 * speak() renders on a thread of its own, handing the PCM and the end of the request to the
 * listeners.
 */
public class VocalizerEngine {
    /** Completion status of a stopped request. */
    public static final int STOPPED = 1;

    private static final Pattern COMPONENT =
            Pattern.compile("<COMPONENT>\\s*([^<]+?)\\s*</COMPONENT>", Pattern.CASE_INSENSITIVE);

    private final VocalizerExternalDataProvider provider;
    private volatile VocalizerListener listener;
    private volatile VocalizerAudioOutputListener audioListener;
    private volatile long handle;
    private volatile String speaking;
    private String headers;
    private Thread thread;
    private int rate = 100;
    private int pitch = 100;
    private int volume = 80;

    public VocalizerEngine(Context context, VocalizerExternalDataProvider provider) {
        this.provider = provider;
    }

    public void setListener(VocalizerListener listener) {
        this.listener = listener;
    }

    public void setAudioOutputListener(VocalizerAudioOutputListener listener, boolean enabled) {
        this.audioListener = enabled ? listener : null;
    }

    public synchronized void initialize() {
        if (handle != 0) return;
        headers = provider.getHeaders();
        handle = nativeCreate(headers);
        if (handle != 0) nativeParams(handle, rate, pitch, volume);
    }

    public boolean isInitialized() {
        return handle != 0;
    }

    public synchronized VocalizerVoice[] getVoiceList() {
        return handle == 0 ? null : nativeVoices(handle);
    }

    public synchronized boolean loadVoice(VocalizerVoice voice) {
        if (handle == 0 || voice == null) return false;
        Matcher component = COMPONENT.matcher(headers);
        while (component.find()) {
            try (AssetFileDescriptor data = provider.openDataFile(component.group(1))) {
                if (data == null) return false;
            } catch (IOException e) {
                return false;
            }
        }
        return nativeLoad(handle, voice.getVoiceName());
    }

    /** Starts speaking and returns the id, or null when the engine is not ready or still busy. */
    public synchronized String speak(String text, boolean queued, String id) {
        if (handle == 0 || text == null || !awaitIdle()) return null;
        long engine = handle;
        speaking = id;
        thread = new Thread(() -> {
            int status = nativeSpeak(engine, text);
            VocalizerListener target = listener;
            if (target != null) target.onSpeakCompleted(id, status);
        }, "Vocalizer-LegacyStandIn");
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** The upcall of nativeSpeak: hands one piece of PCM to the audio listener. */
    private boolean deliver(short[] samples, int sampleRate) {
        VocalizerAudioOutputListener target = audioListener;
        return target == null || target.onAudioOutput(speaking, samples, samples.length, sampleRate);
    }

    public void stop() {
        long engine = handle;
        if (engine != 0) nativeStop(engine);
    }

    public synchronized void release() {
        stop();
        if (handle != 0 && awaitIdle()) nativeDestroy(handle);
        handle = 0;
    }

    public synchronized void setSpeechVolume(int value) {
        volume = value;
        if (handle != 0) nativeParams(handle, rate, pitch, volume);
    }

    public synchronized void setSpeechRate(int value) {
        rate = value;
        if (handle != 0) nativeParams(handle, rate, pitch, volume);
    }

    public synchronized void setSpeechPitch(int value) {
        pitch = value;
        if (handle != 0) nativeParams(handle, rate, pitch, volume);
    }

    /** Waits up to 2 s for the previous request's thread; whether none runs. */
    private boolean awaitIdle() {
        Thread previous = thread;
        if (previous == null || previous == Thread.currentThread()) return true;
        try {
            previous.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !previous.isAlive();
    }

    private static native long nativeCreate(String headers);

    private static native VocalizerVoice[] nativeVoices(long handle);

    private static native boolean nativeLoad(long handle, String name);

    private static native void nativeParams(long handle, int rate, int pitch, int volume);

    private native int nativeSpeak(long handle, String text);

    private static native void nativeStop(long handle);

    private static native void nativeDestroy(long handle);
}
