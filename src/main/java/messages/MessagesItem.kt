package messages

/**
 * One social-proof message of a visit.
 *
 * @param type the message's kind, a TaggStarVisitValue name such as "CAP"
 */
data class MessagesItem(val message: String?, val type: String?)
