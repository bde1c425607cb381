package com.altatix.cli.license

import java.io.IOException

/**
 * Turns a failure to reach the account service into a message for the user.
 */
object AccountUnreachable {

    /** The kind of link that broke. */
    private enum class Kind { SLOW, UNTRUSTED, NO_ROUTE }

    /**
     * A message for the first cause in the chain, up to eight deep, whose kind is known.
     */
    fun describe(cause: IOException): String {
        // Causes are tried outermost first, so the first one with a known kind wins. For example,
        // an IOException wrapping an SSLException reads as UNTRUSTED. take(8) stops chains that
        // loop back on themselves.
        val kind = generateSequence<Throwable>(cause, ::causeOf).take(8).firstNotNullOfOrNull(::classify)
        // The when must cover every Kind and null to compile as an expression.
        return when (kind) {
            Kind.SLOW -> "The account service took too long to answer. Check the connection and try signing in again."
            Kind.UNTRUSTED ->
                "The connection to the account service was not trusted. Antivirus or a network that " +
                    "inspects secure connections can cause this: try another network, or allow Ninku " +
                    "through it, then sign in again."
            Kind.NO_ROUTE ->
                "Could not reach the account service. Check the internet connection, and any VPN or proxy, then try signing in again."
            // No cause in the chain had a known kind.
            null -> "Could not reach the account service. Try signing in again."
        }
    }

    /** The kind a single throwable points at, by its class only. */
    private fun classify(it: Throwable): Kind? = when (it) {
        is java.net.http.HttpTimeoutException -> Kind.SLOW
        is javax.net.ssl.SSLException -> Kind.UNTRUSTED
        is java.net.UnknownHostException, is java.net.ConnectException -> Kind.NO_ROUTE
        else -> null
    }

    /**
     * Null at the end of the chain ends the sequence.
     */
    private fun causeOf(candidate: Throwable): Throwable? = candidate.cause

    /**
     * The cause chain, up to eight deep, each as class name and message, joined by arrows.
     */
    fun describeChain(cause: IOException): String =
        generateSequence<Throwable>(cause, ::nextCause)
            .take(8)
            .joinToString(" ← ") { "${it.javaClass.name}: ${it.message}" }

    private fun nextCause(candidate: Throwable): Throwable? = candidate.cause
}
