/*
 * A fun interface, so a Kotlin lambda can stand in for its invoke.
 */
package functions

fun interface Action<T> {
    fun invoke()
}
