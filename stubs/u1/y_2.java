// Adapter: Kotlin stdlib helpers under a minified name: Result's throwOnFailure (N), compareValues (l),
// mapOf over pairs (A).
package u1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class y_2 {
    private y_2() {}

    public static void N(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int l(Comparable a, Comparable b) {
        return kotlin.comparisons.ComparisonsKt.compareValues(a, b);
    }

    public static Map<Object, Object> A(t1.f_2<?, ?>[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (t1.f_2<?, ?> pair : pairs) {
            map.put(pair.d, pair.e);
        }
        return map;
    }
}
