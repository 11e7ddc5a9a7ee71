/*
 * Pairs a username with a user ID, and both strings are required.
 */
package com.appnext.nexdk.domain.model

data class UserDetail(
    val username: String,
    val userId: String
)
