/*
 * Exception carrying a status, error code and optional attempt or retry counts; status 401 means
 * unauthorized.
 */
package com.garderex.viccomscan.data

class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val attemptsLeft: Int? = null,
    val retryAfter: Int? = null,
) : Exception(message) {
    val isUnauthorized: Boolean get() = status == 401
}
