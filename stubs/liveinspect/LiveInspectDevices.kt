// Stand-in for live inspect's device side: Swift apps run in an iOS simulator (Xcode's simctl) and
// Android apps on a device or emulator reached by adb, none of which this machine has. Listing
// answers no apps with the reason; launching answers 503 with it.
package app.routes

import com.altatix.client.liveinspect.LiveInspectAndroidLaunchRequest
import com.altatix.client.liveinspect.LiveInspectSwiftIosLaunchRequest

object LiveInspectDevices {
    const val IOS = "Swift apps are inspected in an iOS simulator, which needs Xcode: this machine has none."
    const val ANDROID = "Android apps are inspected on a device or emulator: none is connected to this machine."

    fun swiftIosApps(): Map<String, Any> = mapOf("available" to false, "reason" to IOS, "apps" to emptyList<Any>())

    fun launchSwiftIos(request: LiveInspectSwiftIosLaunchRequest): Nothing = throw HttpException(503, "${request.bundleId}: $IOS")

    fun launchAndroid(request: LiveInspectAndroidLaunchRequest): Nothing = throw HttpException(503, "${request.packageName}: $ANDROID")
}
