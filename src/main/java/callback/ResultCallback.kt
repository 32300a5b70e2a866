/*
 * Receives either a result of type T or an integer error code.
 */
package callback

/**
 * A repository's answer, always delivered on the main thread.
 */
interface ResultCallback<T> {
    fun onSuccess(result: T)

    fun onError(error: Int)
}
