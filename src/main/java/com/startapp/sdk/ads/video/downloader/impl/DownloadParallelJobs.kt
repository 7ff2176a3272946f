/*
 * Downloads every chunk of a file at once, with one IO coroutine per chunk, and returns when all
 * the jobs finish; awaitAll rethrows the first failure. Chunk 0 reuses a connection that is
 * already open, and each other chunk opens its own ranged connection.
 */
package com.startapp.sdk.ads.video.downloader.impl

import com.startapp.sdk.internal.Chunk
import com.startapp.sdk.internal.ProgressFile

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.downloadParallelJobs(
    chunks: List<Chunk>,
    chunk0Connection: HttpURLConnection,
    engine: DownloadEngine,
    url: URL,
    destFile: File,
    progressFile: ProgressFile,
    progressFlushBytes: Int,
): List<Unit> {
    val jobs = chunks.mapIndexed { index, chunk ->
        async(Dispatchers.IO) {
            val connection = if (index == 0) {
                chunk0Connection
            } else {
                // The chunk end is exclusive, so a chunk 0..1000 requests bytes 0 through 999.
                engine.openConnection(url, fromByte = chunk.start, toByte = chunk.end - 1L)
            }
            engine.downloadChunk(destFile, chunk, connection, progressFile, index, progressFlushBytes)
        }
    }
    return jobs.awaitAll()
}
