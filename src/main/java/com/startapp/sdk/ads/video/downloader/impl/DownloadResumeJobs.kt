/*
 * Restarts the incomplete chunks of an earlier download in parallel, one IO coroutine per chunk,
 * and waits for all of them. Each record keeps its original index, so downloadChunk updates the
 * matching progress entry. The stored etag is passed to openConnection.
 */
package com.startapp.sdk.ads.video.downloader.impl

import com.startapp.sdk.internal.Chunk
import com.startapp.sdk.internal.ChunkRecord
import com.startapp.sdk.internal.ProgressFile

import java.io.File
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.downloadResumeJobs(
    incompleteIndexed: List<Pair<Int, ChunkRecord>>,
    engine: DownloadEngine,
    url: URL,
    progressFile: ProgressFile,
    destFile: File,
    progressFlushBytes: Int,
): List<Unit> {
    val jobs = incompleteIndexed.map { (index, chunk) ->
        async(Dispatchers.IO) {
            // The request skips the bytes already written: a chunk 1000..2000 with 300 written
            // asks for bytes 1300 through 1999.
            val fromByte = chunk.start + chunk.written
            val toByte = chunk.end - 1L
            val connection = engine.openConnection(url, fromByte, toByte, progressFile.etag)
            engine.downloadChunk(
                destFile = destFile,
                chunk = Chunk(chunk.start, chunk.end, chunk.written),
                connection = connection,
                progressFile = progressFile,
                chunkIndex = index,
                flushBytes = progressFlushBytes,
            )
        }
    }
    return jobs.awaitAll()
}
