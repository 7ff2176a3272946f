package com.startapp.sdk.ads.video.downloader.impl

import com.startapp.sdk.internal.Chunk
import com.startapp.sdk.internal.ChunkRecord
import com.startapp.sdk.internal.ProgressFile

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.coroutineScope

class DownloadEngine(
    private val chunkSize: Long = 1L shl 20,
    private val progressFlushBytes: Int = 64 * 1024,
) {
    /**
     * Downloads [url] into [destFile] as parallel byte-range chunks, or, when the progress file
     * beside it still holds unfinished chunks, downloads only the rest of those.
     */
    suspend fun download(url: URL, destFile: File) = coroutineScope {
        val progressPath = File(destFile.path + ".progress")
        val saved = ProgressFile.read(progressPath)
        if (saved != null) {
            val incomplete = saved.chunks().withIndex()
                .filter { (_, chunk) -> chunk.start + chunk.written < chunk.end }
                .map { it.index to it.value }
            downloadResumeJobs(incomplete, this@DownloadEngine, url, saved, destFile, progressFlushBytes)
        } else {
            val chunk0Connection = openConnection(url, fromByte = 0, toByte = chunkSize - 1)
            // "bytes 0-999/4096" gives the total; a server that ignores Range sends the whole file
            // as a single chunk.
            val range = chunk0Connection.getHeaderField("Content-Range")
            val total = range?.substringAfter('/')?.toLong() ?: chunk0Connection.contentLengthLong
            val size = if (range != null) chunkSize else total
            val chunks = (0 until total step size).map { Chunk(it, minOf(it + size, total), 0) }
            val progressFile = ProgressFile(progressPath, chunk0Connection.getHeaderField("ETag"), chunks.map { ChunkRecord(it.start, it.end, it.written) })
            downloadParallelJobs(chunks, chunk0Connection, this@DownloadEngine, url, destFile, progressFile, progressFlushBytes)
        }
        progressPath.delete()
    }

    /** Asks for bytes [fromByte] to [toByte], both inclusive; [validator] makes it If-Range. */
    fun openConnection(url: URL, fromByte: Long, toByte: Long, validator: String? = null): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("Range", "bytes=$fromByte-$toByte")
            if (validator != null) setRequestProperty("If-Range", validator)
        }

    /** Writes the response into [destFile] from the chunk's first unwritten byte to its end. */
    fun downloadChunk(
        destFile: File,
        chunk: Chunk,
        connection: HttpURLConnection,
        progressFile: ProgressFile,
        chunkIndex: Int,
        flushBytes: Int,
    ) {
        try {
            RandomAccessFile(destFile, "rw").use { out ->
                out.seek(chunk.start + chunk.written)
                var left = chunk.end - chunk.start - chunk.written
                val buffer = ByteArray(8192)
                connection.inputStream.use { input ->
                    while (left > 0) {
                        val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                        if (read < 0) throw IOException("chunk $chunkIndex ended $left bytes early")
                        out.write(buffer, 0, read)
                        left -= read
                        progressFile.record(chunkIndex, read, flushBytes)
                    }
                }
            }
        } finally {
            progressFile.save()
            connection.disconnect()
        }
    }
}
