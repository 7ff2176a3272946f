package com.startapp.sdk.internal

/** A chunk as the progress file records it: [start] its first byte, [end] its end (exclusive), [written] the bytes written. */
data class ChunkRecord(val start: Long, val end: Long, val written: Long)
