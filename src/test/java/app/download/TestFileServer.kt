/*
 * Runs an embedded Tomcat on a free loopback port that serves the files under root with ranged
 * responses, and points HttpDownloader.host at it until close restores the default. Every request
 * passes the "faults" filter. The filter records the request's Range and If-Range headers in
 * requests. While stalling is set, it holds ranged requests on a latch. It can also wrap the
 * response to the first request that starts at byte 4194304, so that its body breaks off with an
 * IOException.
 */
package app.download

import jakarta.servlet.Filter
import jakarta.servlet.ServletOutputStream
import jakarta.servlet.WriteListener
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpServletResponseWrapper
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.catalina.servlets.DefaultServlet
import org.apache.catalina.startup.Tomcat
import org.apache.tomcat.util.descriptor.web.FilterDef
import org.apache.tomcat.util.descriptor.web.FilterMap
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory

/**
 * Tomcat's static file serving (Range, If-Range, strong ETags) of [root] on 127.0.0.1, with the
 * download host pointed at it. A filter logs "Range|If-Range" of each request and can cut the
 * first response of the second 4 MiB segment, or hold the segment requests until closed.
 */
class TestFileServer(root: File, work: File) : Closeable {
    /**
     * Synchronized because Tomcat's request threads add entries while the test thread reads them.
     * An absent header shows as "null", so a plain GET logs "null|null".
     */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * -1 leaves every response whole. After one cut the filter sets it back to -1, so a retry of
     * the same range is served in full.
     */
    @Volatile var dropSecondSegmentAfter = -1L
    @Volatile var stalling = false
    private val stall = CountDownLatch(1)
    private val tomcat = Tomcat().apply { setBaseDir(work.path); setPort(0); connector.setProperty("address", "127.0.0.1") }

    init {
        // Tomcat's JVM-wide URL handler factory can be set once only, and several test class loaders start Tomcat.
        TomcatURLStreamHandlerFactory.disable()
        val context = tomcat.addContext("", root.path)
        Tomcat.addServlet(context, "files", DefaultServlet()).apply {
            addInitParameter("useStrongETags", "true")
            // Strong ETags let the If-Range of a resumed request match. A negative sendfileSize
            // keeps sendfile off, so the body goes through the output stream that the wrapper
            // replaces.
            addInitParameter("sendfileSize", "-1")
        }
        context.addServletMappingDecoded("/", "files")
        context.addFilterDef(FilterDef().apply {
            filterName = "faults"
            filter = Filter { request, response, chain -> fault(request as HttpServletRequest, response as HttpServletResponse) { chain.doFilter(request, it) } }
        })
        context.addFilterMap(FilterMap().apply { filterName = "faults"; addURLPattern("/*") })
        tomcat.start()
        HttpDownloader.host = "http://127.0.0.1:${tomcat.connector.localPort}"
    }

    /**
     * The latch is counted down first so that held requests can finish before Tomcat stops.
     */
    override fun close() {
        stall.countDown()
        HttpDownloader.host = HttpDownloader.DEFAULT_HOST
        tomcat.stop()
        tomcat.destroy()
    }

    private fun fault(request: HttpServletRequest, response: HttpServletResponse, serve: (HttpServletResponse) -> Unit) {
        val range = request.getHeader("Range")
        requests.add("$range|${request.getHeader("If-Range")}")
        // Whole-file requests and the one-byte bytes=0-0 probe are never held or cut.
        if (range == null || range == "bytes=0-0") return serve(response)
        if (stalling) stall.await(20, TimeUnit.SECONDS)
        val limit = dropSecondSegmentAfter
        if (limit < 0 || !range.startsWith("bytes=4194304-")) return serve(response)
        dropSecondSegmentAfter = -1
        serve(object : HttpServletResponseWrapper(response) {
            val out = super.getOutputStream()
            var sent = 0L
            override fun getOutputStream() = object : ServletOutputStream() {
                override fun isReady() = true
                override fun setWriteListener(listener: WriteListener?) {}
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) {
                    // With limit 1000, sent 900 and len 8192, take is 100 and sent reaches 1000.
                    // The flush then sends those bytes before the throw aborts the response.
                    val take = minOf(len.toLong(), limit - sent).toInt()
                    out.write(b, off, take)
                    sent += take
                    if (sent >= limit) { out.flush(); throw IOException("connection dropped") }
                }
            }
        })
    }
}
