package app.routes

/**
 * Registers a JVM shutdown hook that invokes [callable] with [obj] and
 * returns [obj] for chaining.
 */
fun <T> registerShutdownHook(
    obj: T,
    callable: (T) -> Unit,
): T {
    // Each call adds a new hook thread, so registering the same obj twice runs callable twice; JVM
    // hooks run concurrently, in no set order.
    Runtime.getRuntime().addShutdownHook(Thread { callable(obj) })
    return obj
}

/**
 * Registers this [AutoCloseable] to be closed on JVM shutdown and returns
 * it for chaining. Errors thrown by `close()` are not caught.
 */
fun <T : AutoCloseable> T.closeOnShutdown(): T =
    registerShutdownHook(this, AutoCloseable::close)
