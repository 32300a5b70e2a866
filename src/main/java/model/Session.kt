/*
 * A session id and cart id, either possibly null.
 */
package model

data class Session(val sessionId: String?, val cartId: String?)
