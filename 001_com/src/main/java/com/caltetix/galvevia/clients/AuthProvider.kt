package com.caltetix.galvevia.clients

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.caltetix.galvevia.common.TokenResponse
import io.ktor.client.plugins.auth.providers.BearerTokens
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.uuid.Uuid

/**
 * Process-wide holder of server and token state. Create it once with construct, then reach it
 * through get.
 */
class AuthProvider private constructor() {
    // all properties are observable via Compose
    private val _server = mutableStateOf<String?>(null)
    private val _protocolVersion = mutableStateOf<String?>(null)
    private val _refresh = mutableStateOf<Uuid?>(null)
    private val _access = mutableStateOf<String?>(null)
    /**
     * Bumped on every login and logout, so code holding an older value can tell that its session
     * has ended.
     */
    private val _session = mutableStateOf(0)

    private val instanceLock = ReentrantLock()

    // persistent storage implementation (platform-dependent)
    private val _store: IStore = persistentStore()
    // accessors /should not/ be used outside of this class
    private val _refreshAccessor = _store.refreshToken()
    private val _serverAccessor = _store.server()

    var access = _access.immutable()
    val server = _server.immutable()
    val protocolVersion = _protocolVersion.immutable()
    val refresh = _refresh.immutable()
    val session = _session.immutable()

    init {
        // check store for refresh token + server URL
        _refresh.value = _refreshAccessor.load()
        _server.value = _serverAccessor.load()

        // if server URL is not present, nothing else is either
        if (_server.value == null)
            // With no stored server, any stored refresh token is discarded and session becomes 1.
            onLogout()
    }

    /**
     * Set the server and protocol version. Also erases all non-server info from the store and log out.
     */
    fun setServer(server: String, protocol: String) {
        _server.value = server
        _protocolVersion.value = protocol
        _serverAccessor.save(server)
        // Switching servers drops tokens from the previous one, while the new URL stays stored.
        onLogout()
    }

    /**
     * Set the logged in state with the given token info. A server must already be set. Session is incremented.
     */
    fun onLogin(tokens: TokenResponse) = instanceLock.withLock {
        if (server.value == null)
            error("Server is null, cannot log in.")

        _refresh.value = tokens.refresh
        _access.value = tokens.access
        _refreshAccessor.save(tokens.refresh)
        _session.value++
    }

    /**
     * Update the logged in state with the given token info. Session is *not* incremented.
     */
    fun onRefresh(tokens: TokenResponse) = instanceLock.withLock {
        _refresh.value = tokens.refresh
        _access.value = tokens.access
        _refreshAccessor.save(tokens.refresh)
    }

    /**
     * Set the logged out state. Already-used sessions are invalidated.
     */
    fun onLogout() = instanceLock.withLock {
        _refresh.value = null
        _access.value = null
        _refreshAccessor.erase()
        _session.value++
    }

    /**
     * Obtain the tokens for installing in the Ktor auth plugin.
     */
    fun asBearer(): BearerTokens? = instanceLock.withLock {
        // Both tokens are required. After startup only the refresh token is loaded, so this yields
        // null until onLogin or onRefresh.
        val access = _access.value ?: return null
        val refresh = _refresh.value ?: return null
        BearerTokens(access, refresh.toString())
    }

    companion object {
        private var _instance: AuthProvider? = null

        private val _lock = ReentrantLock()

        /**
         * Construct the [AuthProvider] instance. Fails if it was already constructed.
         */
        fun construct(): AuthProvider = _lock.withLock {
            // A second call throws instead of replacing the instance that callers already hold.
            if (_instance != null) error("AuthProvider is already constructed.")
            AuthProvider().also { _instance = it }
        }

        /**
         * Get the [AuthProvider] instance. Must be used strictly after the provider is constructed.
         */
        fun get(): AuthProvider =
            _instance ?: error("AuthProvider is not yet constructed.")
    }

    /**
     * Clear the server URL.
     */
    fun clearServer() {
        // Tokens and session are left untouched here, unlike in setServer.
        _server.value = null
        _serverAccessor.erase()
    }
}
