package app.work

import java.net.HttpURLConnection
import java.net.URL

/** Reads one accepted HTTP response, after redirects, into the download. */
fun interface ChunkWorker {
    fun handle(connection: HttpURLConnection, finalUrl: URL, code: Int): Any?
}
