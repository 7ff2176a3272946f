/*
 * Runs DownloadEngine against a loopback HTTP server that serves a 3500-byte array in 1000-byte
 * chunks, so a download makes four range requests. Each request's Range and If-Range headers are
 * recorded. breakAt cuts chosen ranges short, so a first run fails and leaves a progress file. A
 * second run must resume from that file. The server is stopped after each test.
 */
package com.startapp.sdk.ads.video.downloader.impl

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloadEngineTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A repeating pattern, so a chunk written at the wrong offset shows up as a mismatch.
     */
    private val source = ByteArray(3500) { (it * 31 % 251).toByte() }
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    /** Ranges starting at these bytes are broken off after 400 bytes. */
    private var breakAt = emptySet<Int>()

    /** Serves [source] on loopback, honouring Range, with a fixed ETag. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/video.mp4") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            requests += "$range ${exchange.requestHeaders.getFirst("If-Range")}"
            // Parses "bytes=from-to", so every request has to carry a Range header.
            val (from, to) = range.removePrefix("bytes=").split('-').map(String::toInt)
            // The last chunk asks for 3000-3999, which is clamped to 3499.
            val end = minOf(to, source.size - 1)
            exchange.responseHeaders.add("Content-Range", "bytes $from-$end/${source.size}")
            exchange.responseHeaders.add("ETag", "\"v1\"")
            // Length 0 streams the body with no declared length, so a cut-off body simply ends and
            // the engine's early-end check throws.
            exchange.sendResponseHeaders(206, 0)
            exchange.responseBody.write(source, from, if (from in breakAt) 400 else end - from + 1)
            exchange.close()
        }
        start()
    }
    private val url = URL("http://127.0.0.1:${server.address.port}/video.mp4")
    private val dest by lazy { File(folder.root, "video.mp4") }
    private val progress by lazy { File(folder.root, "video.mp4.progress") }

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsAllChunksAtOnceIntoOneFile() = runBlocking {
        DownloadEngine(chunkSize = 1000, progressFlushBytes = 100).download(url, dest)
        assertArrayEquals(source, dest.readBytes())
        assertEquals(listOf("bytes=0-999", "bytes=1000-1999", "bytes=2000-2999", "bytes=3000-3499").map { "$it null" },
            requests.sorted())
        assertFalse(progress.exists())
    }

    @Test
    fun resumesEachUnfinishedChunkFromItsWrittenBytes() = runBlocking {
        breakAt = setOf(1000, 3000)
        // The inner runBlocking is there because assertThrows takes a plain lambda that cannot
        // suspend.
        assertThrows(IOException::class.java) { runBlocking { DownloadEngine(1000, 100).download(url, dest) } }
        assertTrue(progress.exists())

        breakAt = emptySet()
        requests.clear()
        DownloadEngine(1000, 100).download(url, dest)
        // Chunks 1000 and 3000 each kept their 400 written bytes, so the resume asks only for
        // 1400-1999 and 3400-3499, with the saved ETag as If-Range.
        assertEquals(listOf("bytes=1400-1999 \"v1\"", "bytes=3400-3499 \"v1\""), requests.sorted())
        assertArrayEquals(source, dest.readBytes())
        assertFalse(progress.exists())
    }
}
