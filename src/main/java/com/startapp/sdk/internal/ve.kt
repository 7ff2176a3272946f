package com.startapp.sdk.internal

import java.io.File

/**
 * The progress file of a download: the server's validator [a] (its ETag), then one line
 * "first end written" for each chunk, in chunk order.
 */
class ve(private val file: File, val a: String?, chunks: List<te>) {
    private val chunks = chunks.toMutableList()
    private var unsavedBytes = 0L

    /** Adds [bytes] written to chunk [chunkIndex]; saves once [flushBytes] have gone unsaved. */
    @Synchronized
    fun record(chunkIndex: Int, bytes: Int, flushBytes: Int) {
        val chunk = chunks[chunkIndex]
        chunks[chunkIndex] = chunk.copy(c = chunk.c + bytes)
        unsavedBytes += bytes
        if (unsavedBytes >= flushBytes) save()
    }

    @Synchronized
    fun save() {
        file.writeText((listOf(a.orEmpty()) + chunks.map { "${it.a} ${it.b} ${it.c}" }).joinToString("\n"))
        unsavedBytes = 0
    }

    @Synchronized
    fun chunks(): List<te> = chunks.toList()

    companion object {
        /** The progress file saved at [file], or null when there is none. */
        fun read(file: File): ve? {
            if (!file.exists()) return null
            val lines = file.readLines()
            val chunks = lines.drop(1).map { line ->
                val (a, b, c) = line.split(' ').map(String::toLong)
                te(a, b, c)
            }
            return ve(file, lines[0].ifEmpty { null }, chunks)
        }
    }
}
