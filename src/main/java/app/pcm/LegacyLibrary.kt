package app.pcm

/** Whether this process has loaded the legacy engine's library; LegacyEngine loads it under this lock. */
object LegacyLibrary {
    @Volatile var loaded = false
}
