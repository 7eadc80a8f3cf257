package streams;

import java.io.Closeable;

/** Adapter: kotlin.io's closeFinally (closes without hiding the first failure) under the name compiled project classes call. */
public final class Closing {
    private Closing() {}

    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
