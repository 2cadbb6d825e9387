/*
 * Keeps the refresh token and server URL as entries in the operating system keyring under one
 * service name, opening a fresh keyring on every call so nothing is cached.
 */
package com.caltetix.galvevia.clients

import com.github.javakeyring.Keyring
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object JVMStore : IStore {
    private val json = Json.Default
    const val SERVICE = PersistenceConstants.SERVICE

    private class StoredProperty<T>(val key: String, val toString: (T) -> String, val fromString: (String) -> T): IStore.IStoredProperty<T> {
        constructor(key: String, serializer: KSerializer<T>) : this(key, { json.encodeToString(serializer, it) }, { json.decodeFromString(serializer, it) })

        /**
         * Keyring errors become null, so a failure reads as a missing value; decoding in
         * fromString is outside runCatching and can still throw.
         */
        override fun load(): T? = runCatching {
            Keyring.create().getPassword(SERVICE, key)
        }.getOrNull()?.let { fromString(it) }

        override fun save(value: T) {
            runCatching {
                Keyring.create().setPassword(SERVICE, key, toString.invoke(value))
            }.onFailure {
                println("Failed to write to OS keyring: ${it.message}")
            }.ignore()
        }

        /**
         * Errors are dropped silently, whereas save prints them.
         */
        override fun erase() {
            runCatching {
                Keyring.create().deletePassword(SERVICE, key)
            }.ignore()
        }
    }

    override fun refreshToken(): IStore.IStoredProperty<Uuid> = StoredProperty("refresh_token", Uuid.serializer())
    /**
     * The URL is stored raw; the refresh token is JSON-encoded.
     */
    override fun server(): IStore.IStoredProperty<String> = StoredProperty("server_url", { it }, { it })
}
