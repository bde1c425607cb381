/*
 * Calls the handler's performAction synchronously, as a plain non-suspending extension.
 */
package app.routes

fun ActionHandler.triggerAction() {
    performAction()
}
