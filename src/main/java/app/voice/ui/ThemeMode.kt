package app.voice.ui

/** The visual style chosen on the general-settings page, stored under "ui/theme_mode" by its id. */
enum class ThemeMode(val id: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    LIGHT("light", "浅色"),
    DARK("dark", "深色");

    companion object {
        /** The mode stored under [id]; an unknown or missing id follows the system. */
        @JvmStatic fun findById(id: String?): ThemeMode = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
