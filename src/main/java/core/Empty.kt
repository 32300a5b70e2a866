package core

/**
 * The value of an action that hands on nothing.
 */
object Empty
