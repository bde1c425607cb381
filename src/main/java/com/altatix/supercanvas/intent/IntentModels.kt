/*
 * Request body holding one text, empty when the client omits it.
 */
package com.altatix.supercanvas.intent

data class IntentRequest(val text: String = "")
