package com.altatix.cli.review

import app.routes.PollingWaiter

/** Suspends until the [PollingWaiter] yields its integer result. */
private class PollingTaskRunner(private val task: PollingWaiter) {
    /**
     * The caller stays suspended until await returns; nothing here adds a timeout.
     */
    suspend operator fun invoke(): Int = task.await()
}
