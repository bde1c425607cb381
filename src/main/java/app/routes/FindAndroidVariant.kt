/*
 * Looks up the android-variant key in the root's project properties; null when absent.
 */
package app.routes

import java.nio.file.Path

suspend fun AppServer.findAndroidVariant(root: Path): String? {
    val libraries = libraryManager
    val resolvedRoot = root.resolveHome()
    val review = root.toRequest()
    return libraries.readProjectProperties(resolvedRoot, review.id)["android-variant"]
}
