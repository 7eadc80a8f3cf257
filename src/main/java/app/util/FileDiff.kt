package app.util

import java.io.File

/** The plan of a directory import: the packs to register, and the keys of the newly found ones. */
class FileDiff(val toImport: List<File>, kind: Int, val extra: Set<String>)
