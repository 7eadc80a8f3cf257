// Adapter: library helpers merged under a minified name: kotlin.io's readBytes (N) and lineSequence (H),
// and Compose's rememberSaveable (O, compiled form).
package a;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.saveable.RememberSaveableKt;
import androidx.compose.runtime.saveable.Saver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;

public final class a_2 {
    private a_2() {}

    public static byte[] N(InputStream stream) throws IOException {
        return kotlin.io.ByteStreamsKt.readBytes(stream);
    }

    public static Sequence<String> H(BufferedReader reader) {
        return kotlin.io.TextStreamsKt.lineSequence(reader);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object O(Object[] inputs, Saver saver, Function0 init, Composer composer, int changed, int defaults) {
        Function0<Object> initial = init;
        return RememberSaveableKt.rememberSaveable(inputs, (Saver<Object, ?>) saver, null, initial, composer, changed, defaults);
    }
}
