package files;

import java.io.File;
import java.io.IOException;

/** Adapter: kotlin.io's File.readBytes under the name compiled project classes call. */
public final class FileIo {
    private FileIo() {}

    public static byte[] readBytes(File file) throws IOException {
        return kotlin.io.FilesKt.readBytes(file);
    }
}
