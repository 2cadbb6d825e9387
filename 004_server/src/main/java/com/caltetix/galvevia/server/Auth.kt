/*
 * Reads the JWT settings from the Ktor config once, then uses them both to sign access tokens and
 * to configure the verifier for incoming ones. All state lives in lateinit fields, so setup must
 * run before installRealmVerifier or generate. Tokens verify only when both sides use the same
 * issuer, audience and HMAC256 secret.
 */
package com.caltetix.galvevia.server

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ktor.server.application.Application
import io.ktor.server.auth.jwt.JWTAuthenticationProvider
import kotlin.time.toJavaInstant
import kotlin.uuid.Uuid

object Auth {
    private lateinit var _secret: String
    private lateinit var _issuer: String
    private lateinit var _audience: String
    private lateinit var _realm: String

    fun setup(app: Application) {
        // Only _secret is checked, because setup assigns all four fields together.
        if(::_secret.isInitialized) throw IllegalStateException("Repeat initialization")

        _secret = app.environment.config.property("ktor.jwt.secret").getString()
        _issuer = app.environment.config.property("ktor.jwt.issuer").getString()
        _audience = app.environment.config.property("ktor.jwt.audience").getString()
        _realm = app.environment.config.property("ktor.jwt.realm").getString()
    }

    /**
     * Reading the lateinit fields before setup throws. A token passes only if it is HMAC256-signed
     * with the same secret and carries the configured audience and issuer.
     */
    fun installRealmVerifier(conf: JWTAuthenticationProvider.Config) {
        conf.realm = _realm
        conf.verifier(JWT
            .require(Algorithm.HMAC256(_secret))
            .withAudience(_audience)
            .withIssuer(_issuer)
            .build())
    }

    fun generate(userId: Uuid): String {
        if(!::_secret.isInitialized) throw IllegalStateException("Auth helper has not been initialized yet")

        // The user id goes into the pb-user-id claim as a string. The expiry comes from
        // nowPlusMinutes(5), converted to a Java Instant for the JWT library.
        val access = JWT.create()
            .withAudience(_audience)
            .withIssuer(_issuer)
            .withClaim("pb-user-id", userId.toString())
            .withExpiresAt(nowPlusMinutes(5).toJavaInstant())
            .sign(Algorithm.HMAC256(_secret))

        return access
    }
}
