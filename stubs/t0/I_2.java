// Adapter: androidx.compose.ui.platform.AndroidComposeViewStartDragAndDropN (package-private, reached by
// reflection) under a minified name (a.a: startDragAndDrop).
package t0;

import android.view.View;
import java.lang.reflect.Method;

public final class I_2 {
    public static final I_2 a = new I_2();

    private I_2() {}

    public boolean a(View view, Object transferData, View.DragShadowBuilder builder) {
        try {
            Class<?> type = Class.forName("androidx.compose.ui.platform.AndroidComposeViewStartDragAndDropN");
            Method start = null;
            for (Method m : type.getDeclaredMethods()) if (m.getName().equals("startDragAndDrop")) start = m;
            start.setAccessible(true);
            // A failed reflective lookup or call throws IllegalStateException here, which a direct
            // library call would not.
            return (Boolean) start.invoke(type.getField("INSTANCE").get(null), view, transferData, builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
