// Adapter: androidx.activity.compose.setContent under an invented readable name.
package content;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import kotlin.jvm.functions.Function2;

public final class ProbeTask {
    private ProbeTask() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setContent(ComponentActivity activity, Function2 content) {
        ComponentActivityKt.setContent(activity, null, (Function2) H.p_2.block(content));
    }
}
