package com.altatix.cli.license

/** Monotonic clock reading, in nanoseconds. */
internal val nanoClock: () -> Long = { System.nanoTime() }
