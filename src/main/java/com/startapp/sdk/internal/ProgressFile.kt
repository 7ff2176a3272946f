package com.startapp.sdk.internal

import java.io.File

/**
 * The progress file of a download: the server's validator [etag], then one line
 * "first end written" for each chunk, in chunk order.
 */
class ProgressFile(private val file: File, val etag: String?, chunks: List<ChunkRecord>) {
    private val chunks = chunks.toMutableList()
    private var unsavedBytes = 0L

    /** Adds [bytes] written to chunk [chunkIndex]; saves once [flushBytes] have gone unsaved. */
    @Synchronized
    fun record(chunkIndex: Int, bytes: Int, flushBytes: Int) {
        val chunk = chunks[chunkIndex]
        chunks[chunkIndex] = chunk.copy(written = chunk.written + bytes)
        unsavedBytes += bytes
        if (unsavedBytes >= flushBytes) save()
    }

    @Synchronized
    fun save() {
        file.writeText((listOf(etag.orEmpty()) + chunks.map { "${it.start} ${it.end} ${it.written}" }).joinToString("\n"))
        unsavedBytes = 0
    }

    @Synchronized
    fun chunks(): List<ChunkRecord> = chunks.toList()

    companion object {
        /** The progress file saved at [file], or null when there is none. */
        fun read(file: File): ProgressFile? {
            if (!file.exists()) return null
            val lines = file.readLines()
            val chunks = lines.drop(1).map { line ->
                val (start, end, written) = line.split(' ').map(String::toLong)
                ChunkRecord(start, end, written)
            }
            return ProgressFile(file, lines[0].ifEmpty { null }, chunks)
        }
    }
}
