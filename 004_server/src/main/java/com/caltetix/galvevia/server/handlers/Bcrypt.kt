/*
 * Hashes passwords and checks raw ones against stored hashes through one shared Spring
 * BCryptPasswordEncoder.
 */
package com.caltetix.galvevia.server.handlers

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder

object Bcrypt {
    private val enc = BCryptPasswordEncoder()
    fun encode(password: String): String = enc.encode(password)

    /**
     * The salt is read from reference, so pass a stored encode result.
     */
    fun verifyAgainst(raw: String, reference: String): Boolean = enc.matches(raw, reference)
}
