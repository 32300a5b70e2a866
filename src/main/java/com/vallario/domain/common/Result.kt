/*
 * A sealed outcome, so a when over Success and Error needs no else branch.
 */
package com.vallario.domain.common

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    /**
     * @param code the API's error code, 1 when the server could not be reached
     */
    data class Error(val code: Int) : Result<Nothing>()
}
