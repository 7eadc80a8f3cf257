/*
 * Standalone worker process that serves SynthesisProxy engines over an Android local socket named
 * by --socket, with the engine root taken from VEX_WORKER_ROOT. Each accepted connection runs on a
 * pool thread and carries one request: an int opcode followed by its arguments, answered with an
 * int, a length-prefixed UTF-8 string or a string array. Engines live in a shared map from int
 * handle to ProxyHolder, so a client calls create first and passes the returned handle to later
 * requests until destroy removes it. Synthesis streams callback frames on the same connection and
 * ends with a return frame holding the error code.
 */
package tts.vocalizer.engine;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.pcm.ProxyHolder;
import app.pcm.StreamSynthesisCallback;

import vocalizer_e.tts.SynthesisProxy;

public final class VexWorkerMain {
    /**
     * Opcodes are read as the first int of each connection; each value maps to one case in handle,
     * and any other value is answered with -1.
     */
    private static final int OP_PING = 0;

    private static final int OP_CREATE = 1;

    private static final int OP_DESTROY = 2;

    private static final int OP_GET_AVAILABLE_LANGUAGES = 3;

    private static final int OP_GET_LANGUAGE = 4;

    private static final int OP_GET_VOICE_DETAIL = 5;

    private static final int OP_IS_LANGUAGE_AVAILABLE = 6;

    private static final int OP_LOAD_LANGUAGE = 7;

    private static final int OP_SET_PROPERTY = 8;

    private static final int OP_STOP = 9;

    private static final int OP_SYNTHESIZE = 10;

    private static final int EVENT_START = 20;

    private static final int EVENT_AUDIO = 21;

    private static final int EVENT_DONE = 22;

    /**
     * Written as one byte followed by the int result code, as the last frame of every synthesize
     * reply, including the one for an unknown handle.
     */
    private static final int EVENT_RETURN = 23;

    private static final int MAX_AUDIO_CHUNK = 8192;

    private final String socketName;

    private final String workerRoot;

    /**
     * A cached pool starts a new thread when none is idle, so a long synthesis does not hold up
     * pings or requests on other connections.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts at 1 because 0 is the failure reply from create.
     */
    private final AtomicInteger nextHandle = new AtomicInteger(1);

    /**
     * A plain HashMap, locked on itself for every access; destroy and synthesize lock the
     * individual holder instead, so work on one engine never holds the map lock.
     */
    private final Map<Integer, ProxyHolder> entries = new HashMap<>();

    private VexWorkerMain(String socketName, String workerRoot) {
        this.socketName = socketName;
        this.workerRoot = workerRoot;
    }

    /**
     * The last --socket NAME pair wins, and a trailing --socket with no value is ignored; without
     * a socket name or a non-empty VEX_WORKER_ROOT the process prints to stderr and exits.
     */
    public static void main(String[] args) throws IOException {
        String socketName = null;
        for (int i = 0; i < args.length; i++) {
            if ("--socket".equals(args[i]) && i + 1 < args.length) socketName = args[++i];
        }
        String workerRoot = System.getenv("VEX_WORKER_ROOT");
        if (socketName == null || workerRoot == null || workerRoot.isEmpty()) {
            System.err.println("VEX worker missing socket/root arguments");
            return;
        }
        new VexWorkerMain(socketName, workerRoot).run();
    }

    private void run() throws IOException {
        // The loop never ends normally; an IOException from accept propagates out of run and ends
        // main.
        final LocalServerSocket server = new LocalServerSocket(socketName);
        while (true) {
            LocalSocket client = server.accept();
            executor.execute(() -> handle(client));
        }
    }

    // 每个连接只处理一条请求，处理完即关闭。
    private void handle(LocalSocket client) {
        // Java evaluates call arguments left to right, so each case reads its fields in wire
        // order; for example, the three strings for isLanguageAvailable and loadLanguage are
        // language, region and voiceId.
        try (LocalSocket socket = client;
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            switch (in.readInt()) {
                case OP_PING:
                    out.writeInt(0);
                    out.flush();
                    break;
                case OP_CREATE:
                    writeInt(out, create(readString(in)));
                    break;
                case OP_DESTROY:
                    writeInt(out, destroy(in.readInt()));
                    break;
                case OP_GET_AVAILABLE_LANGUAGES:
                    writeString(out, getAvailableLanguages(in.readInt()));
                    break;
                case OP_GET_LANGUAGE:
                    writeStringArray(out, getLanguage(in.readInt()));
                    break;
                case OP_GET_VOICE_DETAIL:
                    writeString(out, getVoiceDetail(in.readInt(), readString(in)));
                    break;
                case OP_IS_LANGUAGE_AVAILABLE:
                    writeInt(out, isLanguageAvailable(in.readInt(), readString(in), readString(in), readString(in)));
                    break;
                case OP_LOAD_LANGUAGE:
                    writeInt(out, loadLanguage(in.readInt(), readString(in), readString(in), readString(in)));
                    break;
                case OP_SET_PROPERTY:
                    writeInt(out, setProperty(in.readInt(), in.readInt(), in.readInt()));
                    break;
                case OP_STOP:
                    writeInt(out, stop(in.readInt()));
                    break;
                case OP_SYNTHESIZE:
                    synthesize(in.readInt(), readString(in), out);
                    break;
                default:
                    writeInt(out, -1);
                    break;
            }
            // Needed because writeString and writeStringArray do not flush themselves; an
            // EOFException from a truncated request is dropped without logging.
            out.flush();
        } catch (EOFException ignored) {
        } catch (Throwable t) {
            // Catches every other failure, such as the IOException from readString's length check;
            // try-with-resources still closes the socket, so the client gets nothing beyond what
            // was already flushed.
            t.printStackTrace(System.err);
        }
    }

    /**
     * Returns a new non-zero handle, or 0 when the path is not a directory, the proxy's data field
     * is 0, or construction throws. The package path gets an absolute form and a trailing
     * separator, so "pkg" becomes "<cwd>/pkg/".
     */
    private int create(String packageDir) {
        try {
            File packageFolder = new File(packageDir);
            if (!packageFolder.isDirectory()) return 0;
            SynthesisProxy proxy = new SynthesisProxy(workerRoot, packageFolder.getAbsolutePath() + File.separator);
            // A zero data field counts as a failed construction; the proxy is still destroyed, and
            // any error from that is ignored.
            if (proxy.data == 0) {
                try { proxy.destroy(); } catch (Throwable ignored) {}
                return 0;
            }
            // 0 表示失败，不能用作句柄
            int id = nextHandle.getAndIncrement();
            // After the counter wraps through negative values and reaches 0, this second call
            // skips it and hands out 1 instead.
            if (id == 0) id = nextHandle.getAndIncrement();
            synchronized (entries) {
                entries.put(id, new ProxyHolder(proxy));
            }
            return id;
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            return 0;
        }
    }

    /**
     * Removing the handle first makes later lookups fail; the holder lock then makes destroy wait
     * for a synthesis already running on it. Returns 0 for an unknown handle, the proxy's result
     * otherwise, or -1 if destroy throws.
     */
    private int destroy(int handle) {
        ProxyHolder carrier;
        synchronized (entries) {
            carrier = entries.remove(handle);
        }
        if (carrier == null) return 0;
        synchronized (carrier) {
            try {
                return carrier.proxy.destroy();
            } catch (Throwable ignored) {
                return -1;
            }
        }
    }

    /**
     * Only the lookup is locked; callers use the returned holder after the lock is released.
     */
    private ProxyHolder find(int handle) {
        synchronized (entries) {
            return entries.get(handle);
        }
    }

    /**
     * An unknown handle, a null result and an exception all yield an empty string.
     */
    private String getAvailableLanguages(int handle) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return "";
        try {
            return safe(carrier.proxy.getAvailableLanguages());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same fallback for arrays: an empty array, written to the client as a count of 0.
     */
    private String[] getLanguage(int handle) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return new String[0];
        try {
            String[] language = carrier.proxy.getLanguage();
            return language != null ? language : new String[0];
        } catch (Throwable ignored) {
            return new String[0];
        }
    }

    private String getVoiceDetail(int handle, String voiceId) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return "";
        try {
            return safe(carrier.proxy.getVoiceDetail(voiceId));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Int-returning requests share one rule: -1 for an unknown handle or an exception, otherwise
     * the proxy's own code is passed through unchanged.
     */
    private int isLanguageAvailable(int handle, String language, String region, String voiceId) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return -1;
        try {
            return carrier.proxy.isLanguageAvailable(language, region, voiceId);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int loadLanguage(int handle, String language, String region, String voiceId) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return -1;
        try {
            return carrier.proxy.loadLanguage(language, region, voiceId);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int setProperty(int handle, int property, int value) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return -1;
        try {
            return carrier.proxy.setProperty(property, value);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Does not take the holder lock, so a stop sent on another connection reaches the proxy while
     * synthesize still holds that lock.
     */
    private int stop(int handle) {
        ProxyHolder carrier = find(handle);
        if (carrier == null) return -1;
        try {
            return carrier.proxy.stop();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Locking the holder runs one synthesis at a time per engine; a second request on the same
     * handle blocks until the first has written its return frame.
     */
    private void synthesize(int handle, String ssml, DataOutputStream out) throws IOException {
        ProxyHolder carrier = find(handle);
        if (carrier == null) {
            out.writeByte(EVENT_RETURN);
            out.writeInt(-1);
            return;
        }
        int errorCode;
        synchronized (carrier) {
            StreamSynthesisCallback callback = new StreamSynthesisCallback(out);
            // Preset so that when synthesizeText throws, the reply carries -3.
            errorCode = -3;
            try {
                errorCode = carrier.proxy.synthesizeText(ssml, callback);
            } catch (Throwable ignored) {
            }
            // When the callback is not marked finished, writeError gets the return code, for
            // example -3 after an exception, before the return frame.
            if (!callback.finished) callback.writeError(errorCode == 0 ? 0 : errorCode);
            out.writeByte(EVENT_RETURN);
            out.writeInt(errorCode);
        }
    }

    /**
     * Flushes at once, unlike the string writers, which rely on handle's final flush.
     */
    private static void writeInt(DataOutputStream out, int value) throws IOException {
        out.writeInt(value);
        out.flush();
    }

    /**
     * Written as a 4-byte big-endian byte count followed by the UTF-8 bytes, with null sent as
     * length 0; for example "é" becomes 00 00 00 02 and then two bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = safe(value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * An int count and then each element as in writeString, so a null element arrives as an empty
     * string.
     */
    private static void writeStringArray(DataOutputStream out, String[] values) throws IOException {
        if (values == null) values = new String[0];
        out.writeInt(values.length);
        for (String value : values) writeString(out, value);
    }

    /**
     * Rejects a negative length or one over 16777216 bytes before allocating; the IOException ends
     * the request in handle's catch.
     */
    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 16 * 1024 * 1024) throw new IOException("bad string length");
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

}
