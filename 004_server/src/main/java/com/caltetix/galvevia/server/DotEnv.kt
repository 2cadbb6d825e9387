/*
 * Loads .env variables on first access and offers three lookups: required, nullable and with a
 * default.
 */
package com.caltetix.galvevia.server

import io.github.cdimascio.dotenv.Dotenv
import io.github.cdimascio.dotenv.dotenv

object DotEnv {
    val env: Dotenv by lazy { dotenv() }

    /**
     * Throws DotEnvException naming the variable when it is absent.
     */
    operator fun get(name: String): String = env[name] ?: throw DotEnvException.missingVariable(name)
    fun getOrNull(name: String): String? = env[name]
    fun getOrDefault(name: String, default: String): String = env[name] ?: default

    class DotEnvException(message: String) : Exception(message) {
        companion object {
            fun missingVariable(name: String): DotEnvException {
                return DotEnvException("Missing required environment variable: $name")
            }
        }
    }
}
