/*
 * Delegates to the worker pool's loadEnvironment and returns its map unchanged.
 */
package app.routes

suspend fun AppServer.fetchEnvironment(): Map<String, String> = getWorkerPool().loadEnvironment()
