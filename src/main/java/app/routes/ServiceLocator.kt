package app.routes

/** Who the app acts for, for services that keep state per user. */
object ServiceLocator {
    /** The local app serves the one account that started it: the system user. */
    fun currentOwner(): String = System.getProperty("user.name").orEmpty()
}
