package com.startapp.sdk.internal

/** A chunk being downloaded: [start] its first byte, [end] its end (exclusive), [written] the bytes of it already written. */
data class Chunk(val start: Long, val end: Long, val written: Long)
