/*
 * Stores small CLI values as strings under a fixed service name. It first uses the OS keyring, and
 * falls back to Java user Preferences for the rest of the process once the keyring proves
 * unusable. StoredProperty converts typed values to and from strings, either through the given
 * lambdas or as JSON through a serializer. It sends every call through the shared backend field,
 * and backend failures are not thrown to callers.
 */
package com.caltetix.galvevia.clients.cli

import com.github.javakeyring.BackendNotSupportedException
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import java.util.prefs.Preferences
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object PersistentStorage {
    private val json = Json

    const val SERVICE = "com.caltetix.galvevia.cli"

    interface IBackend {
        fun read(key: String): String?
        fun write(key: String, value: String)
        fun erase(key: String)
    }

    /**
     * Shared by every StoredProperty; once set to PreferencesBackend it is never set back, so
     * later calls skip the keyring.
     */
    private var _backend: IBackend = KeyringBackend

    // Uses the OS keyring; switches to the Preferences backend when the keyring is unavailable
    private object KeyringBackend: IBackend {
        override fun read(key: String): String? = try {
            Keyring.create().use { k -> k.getPassword(SERVICE, key) }
        } catch (_: PasswordAccessException) {
            null
        } catch (_: BackendNotSupportedException) {
            _backend = PreferencesBackend
            _backend.read(key)
        }

        override fun write(key: String, value: String) {
            try {
                Keyring.create().use { k -> k.setPassword(SERVICE, key, value) }
            } catch (_: Exception) {
                _backend = PreferencesBackend
                _backend.write(key, value)
            }
        }

        override fun erase(key: String) {
            try {
                Keyring.create().use { k -> k.deletePassword(SERVICE, key) }
            } catch (_: Exception) {
                _backend = PreferencesBackend
                _backend.erase(key)
            }
        }
    }

    private object PreferencesBackend: IBackend {
        /**
         * Values live in the user preference node for this class's package.
         */
        private val prefs = Preferences.userNodeForPackage(PreferencesBackend::class.java)

        override fun read(key: String): String? = prefs.get(key, null)

        override fun write(key: String, value: String) {
            prefs.put(key, value)
        }

        override fun erase(key: String) {
            prefs.remove(key)
        }
    }

    class StoredProperty<T: Any>(private val _key: String, private val _toString: (T) -> String, private val _fromString: (String) -> T) {
        constructor(key: String, serializer: KSerializer<T>): this(key, { json.encodeToString(serializer, it) }, { json.decodeFromString(serializer, it) })

        /**
         * A failed read and an absent key both yield null.
         */
        fun load(): T? = runCatching { _backend.read(_key) }.getOrNull()?.let { _fromString(it) }
        /**
         * Write failures are printed to stdout rather than thrown.
         */
        fun save(value: T) = runCatching { _backend.write(_key, _toString(value)) }.onFailure { println("Failed to write to OS keyring: ${it.message}") }.ignore()
        fun erase() = runCatching { _backend.erase(_key) }.ignore()
    }

    /**
     * Each call builds a new property over the same key, storing the token as JSON via the UUID
     * serializer.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun refreshToken(): StoredProperty<Uuid> = StoredProperty("refresh_token", Uuid.serializer())

    /**
     * Identity conversions store the URL string unchanged.
     */
    fun server(): StoredProperty<String> = StoredProperty("server_url", {it}, {it})
}
