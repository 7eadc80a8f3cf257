// Adapter: androidx.core's EditorInfoCompat.Api30Impl (setInitialSurroundingSubText) under a minified name.
package f1;

import android.view.inputmethod.EditorInfo;

public final class a_2 {
    private a_2() {}

    public static void a(EditorInfo info, CharSequence text) {
        info.setInitialSurroundingSubText(text, 0);
    }
}
