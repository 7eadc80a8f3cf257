package lambdas

import app.langid.Artifact
import java.io.File
import java.net.URL

/**
 * ModelDownloader's small functions, selected by [kind]: 8 opens a model URL's connection, 9 is
 * the hook each downloaded or verified file passes (nothing to do), 10 names a file, 11 a file with
 * its failure, 12 writes an artifact's line of the "ready" manifest, 13 a byte as two hex digits.
 */
class HexEncoder<T, R>(private val kind: Int) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: T): R = when (kind) {
        8 -> (p1 as URL).openConnection()
        9 -> Unit
        10 -> (p1 as File).path
        11 -> (p1 as Pair<*, *>).let { (file, error) -> "${(file as File).path}（${(error as Exception).message}）" }
        12 -> (p1 as Artifact).let { "${it.name} ${it.bytes} ${it.sha256}" }
        else -> "%02x".format(p1 as Byte)
    } as R
}
