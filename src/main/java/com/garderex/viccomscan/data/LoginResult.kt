/*
 * Carries a login reply: the token, an optional expiry string and the user.
 */
package com.garderex.viccomscan.data

data class LoginResult(val token: String, val expiresAt: String?, val user: User)
