package app

/** A failure whose message is meant for the person at the terminal, as it stands. */
class UserFacingException(message: String) : RuntimeException(message)
