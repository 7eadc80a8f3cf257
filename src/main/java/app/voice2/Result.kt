package app.voice2

/**
 * Pack entries may be null, and skipped is a count rather than a list.
 */
data class Result(val packs: MutableList<String?>, val skipped: Int, val failures: MutableList<String>, val existingPacks: MutableList<String?>);
