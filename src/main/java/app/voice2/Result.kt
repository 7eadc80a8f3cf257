package app.voice2

import java.io.File

/**
 * The outcome of a folder import: packs copied in, packs already present, how many were skipped and why packs failed.
 */
data class Result(val packs: MutableList<File>, val skipped: Int, val failures: MutableList<String>, val existingPacks: MutableList<File>);
