package com.startapp.sdk.internal

/** A chunk as the progress file records it: [a] its first byte, [b] its end (exclusive), [c] the bytes written. */
data class te(val a: Long, val b: Long, val c: Long)
