package com.startapp.sdk.internal

/** A chunk being downloaded: [a] its first byte, [b] its end (exclusive), [c] the bytes of it already written. */
data class q6(val a: Long, val b: Long, val c: Long)
