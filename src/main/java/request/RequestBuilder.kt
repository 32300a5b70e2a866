/*
 * Builds the request's query parameters: a sessionId entry when the session has an id, otherwise
 * an empty map.
 */
package request

import model.Session

/**
 * The query parameters that a request carries for a session.
 */
object RequestBuilder {
    @JvmStatic
    fun getInstance() = this

    fun build(session: Session?): Map<String, String> =
        session?.sessionId?.let { mapOf("sessionId" to it) } ?: emptyMap()
}
