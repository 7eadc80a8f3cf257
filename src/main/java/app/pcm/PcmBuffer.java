/*
 * Buffers synthesized PCM bytes for one segment, first in memory and, once spillToFile runs, in a
 * temp file under cacheDir that receives further writes. writeTo streams a slice of the stored
 * bytes into a PcmSink, and readBytes returns them whole. cancel and discard close the spill
 * stream and delete the file. Every access to the spill stream and file goes through the lock
 * object, but the copy in writeTo runs outside it and polls the volatile cancelled flag between
 * chunks.
 */
package app.pcm;

import core.Failure;
import files.FileIo;
import runtime.Failures;
import streams.Closing;
import tts.vocalizer.engine.PcmSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class PcmBuffer {

    public final File cacheDir;

    public final Object lock;

    public final ByteArrayOutputStream memory;

    public FileOutputStream spillStream;

    public long spilledBytes;

    public int spillCount;

    public long bytesWritten;

    public int maxStagedBytes;

    public boolean failed;

    public boolean closed;

    public volatile boolean cancelled;

    public File spillFile;

    public PcmBuffer(File cacheDir) {
        this.cacheDir = cacheDir;
        this.lock = new Object();
        // Math.min picks 8192, so the memory buffer starts at 8 KiB and grows on demand.
        this.memory = new ByteArrayOutputStream(Math.min(4194304, 8192));
    }

    /**
     * The spill file is detached under the lock but deleted outside it, so a slow delete does not
     * block writers; a failed delete is passed to Failures.create rather than thrown.
     */
    public final void discard() {
        File f;
        synchronized (this.lock) {
            closeSpill();
            f = this.spillFile;
            this.spillFile = null;
        }
        if (f != null) {
            try {
                Files.deleteIfExists(f.toPath());
            } catch (Throwable th) {
                Failures.create(th);
            }
        }
    }

    /**
     * Callers hold the lock. A close failure is only passed to Failures.create, and the stream is
     * dropped and closed set to true either way, so writeTo will not try to close it again.
     */
    public final void closeSpill() {
        try {
            OutputStream out = this.spillStream;
            if (out != null) {
                out.close();
            }
        } catch (Throwable th) {
            Failures.create(th);
        }
        this.spillStream = null;
        this.closed = true;
    }

    // Moves the in-memory PCM data into a temp file and continues writing there
    public final void spillToFile() throws IOException {
        // The directory is created on demand; failing to create it is reported as
        // IllegalStateException rather than IOException.
        File dir = this.cacheDir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create PCM cache directory");
        }
        File tempFile = File.createTempFile("tts-segment-", ".pcm", dir);
        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        ByteArrayOutputStream byteArrayOutputStream = this.memory;
        try {
            byteArrayOutputStream.writeTo(fileOutputStream);
        } catch (IOException e) {
            // On a failed copy the new stream is closed with the error attached, and the partial
            // file is removed before rethrowing, leaving memory, spillFile and spillStream
            // unchanged.
            Closing.closeFinally(fileOutputStream, e);
            tempFile.delete();
            throw e;
        }
        // Everything written so far now sits in the file, so the byte count at this moment is
        // recorded as spilledBytes before memory is emptied.
        this.spilledBytes = this.bytesWritten;
        byteArrayOutputStream.reset();
        this.spillFile = tempFile;
        this.spillStream = fileOutputStream;
    }

    /**
     * Same cleanup as discard, but also sets cancelled first under the lock, so readBytes and
     * writeTo return their cancelled results from then on, and a running writeTo copy loop stops
     * at its next chunk.
     */
    public final void cancel() {
        File f;
        synchronized (this.lock) {
            this.cancelled = true;
            closeSpill();
            f = this.spillFile;
            this.spillFile = null;
        }
        if (f != null) {
            try {
                Files.deleteIfExists(f.toPath());
            } catch (Throwable th) {
                Failures.create(th);
            }
        }
    }

    /**
     * Returns null when cancelled or when flushing or reading throws. Otherwise the spill stream
     * is flushed so the file holds every byte, and either the whole file or a copy of the memory
     * buffer is returned.
     */
    public final byte[] readBytes() {
        synchronized (this.lock) {
            if (this.cancelled) {
                return null;
            }
            byte[] bytes = null;
            try {
                OutputStream out = this.spillStream;
                if (out != null) {
                    out.flush();
                }
                File f = this.spillFile;
                bytes = f != null ? FileIo.readBytes(f) : this.memory.toByteArray();
            } catch (Throwable unused) {
            }
            return bytes;
        }
    }

    /**
     * Returns 0 when length bytes are copied or the data ends early, -100 when cancelled,
     * otherwise the sink's failure or write code. Example: skipBytes 10000 and length 20000 skip
     * the first 10000 bytes, then copy chunks of 8192, 8192 and 3616 bytes.
     */
    public final int writeTo(PcmSink sink, long skipBytes, long length) throws IOException {
        InputStream stream;
        synchronized (this.lock) {
            if (this.cancelled) {
                return -100;
            }
            // The first call finalises the spill file by flushing and closing its stream, so later
            // writes cannot change data being read; closed keeps this from repeating.
            if (!this.closed) {
                OutputStream out = this.spillStream;
                if (out != null) {
                    out.flush();
                }
                OutputStream out2 = this.spillStream;
                if (out2 != null) {
                    out2.close();
                }
                this.spillStream = null;
                this.closed = true;
            }
            File file = this.spillFile;
            if (file != null) {
                stream = new FileInputStream(file);
            } else {
                // Without a spill file, a snapshot of memory is taken while holding the lock, so
                // the copy below works on stable bytes.
                stream = new ByteArrayInputStream(this.memory.toByteArray());
            }
        }
        byte[] buffer = new byte[8192];
        long skipped = 0;
        int result = 0;
        try {
            copy:
            {
                // skip() may stop short or fail; fall back to single-byte reads
                while (skipped < skipBytes) {
                    Object skipResult;
                    try {
                        skipResult = stream.skip(skipBytes - skipped);
                    } catch (Throwable th) {
                        // A thrown skip is turned into a Failure value, which the next check
                        // treats as a count of -1, so the single-byte read fallback runs.
                        skipResult = Failures.create(th);
                    }
                    if (skipResult instanceof Failure) {
                        skipResult = -1L;
                    }
                    long count = ((Number) skipResult).longValue();
                    if (count > 0) {
                        skipped += count;
                    } else if (stream.read() != -1) {
                        skipped++;
                    } else {
                        break copy;
                    }
                }
                while (length > 0) {
                    // Checked before every chunk so a cancel or a sink that has stopped ends the
                    // copy promptly; a nonzero sink failure code wins over the generic -100.
                    if (this.cancelled || sink.isFinished()) {
                        int failureCode = sink.failureCode();
                        result = failureCode != 0 ? failureCode : -100;
                        break copy;
                    }
                    int read = stream.read(buffer, 0, (int) Math.min(8192, length));
                    if (read == -1) {
                        break copy;
                    }
                    int write = sink.write(buffer, 0, read);
                    if (write != 0) {
                        result = write;
                        break copy;
                    }
                    length -= read;
                }
            }
        } catch (Throwable th) {
            // The stream is closed with the error attached and the original throwable is rethrown.
            Closing.closeFinally(stream, th);
            throw th;
        }
        stream.close();
        return result;
    }
}
