package request

/**
 * Marks the requests that one screen started.
 */
interface RequestTag
