/*
 * Mutable holder for tag, name, source and a never-null extras map.
 */
package app.langid;

import java.util.HashMap;

public final class LanguageInfo {
    public String tag;
    public String name;
    public String source;
    public final HashMap extras = new HashMap<>();
}
