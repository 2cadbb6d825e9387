/*
 * Holds one shared HTTP session for the CLI. At start it loads the server URL and refresh token
 * from PersistentStorage, while the access token is kept only in memory. Requests go through
 * callRoute or callCSE, which build an IClient from an HttpClient and the stored server URL. The
 * main client's bearer auth reads tokens from get_bearer. To refresh, it calls the refresh route
 * through the separate auth client and then updates state with onLogin, or clears it with
 * onLogout. A server must be selected before any call works.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.common.error
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json

object Client {
    private val _refAcc = PersistentStorage.refreshToken()
    private val _serverAcc = PersistentStorage.server()
    private var _server: String? = _serverAcc.load()
    /**
     * The refresh token is restored only when a server URL is also stored; otherwise it starts as
     * null.
     */
    internal var _refreshToken: Uuid? = if(_server != null) _refAcc.load() else null;
    private var _accessToken: String? = null

    fun forceGloballyInitialized(){} // no-op. Ensures that Client's top-level initializers are run.

    //region internal client for token refresh
    private val _authClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json()
        }
    }
    //endregion

    //region main client
    private val _client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json()
        }
        install(Auth) {
            bearer {
                loadTokens {
                    get_bearer()
                }

                refreshTokens {
                    // With no refresh token, returning null gives up the refresh and leaves the
                    // request unauthenticated.
                    val ref = _refreshToken ?: return@refreshTokens null
                    when(val e = callRoute(_authClient, Routes.Auth.refresh, RefreshRequest(ref), true)) {
                        is Either.Error -> {
                            System.err.println("ERROR while re-authenticating: ${e.errorData.msg}")
                            // A failed refresh erases the stored refresh token, so isAuthenticated
                            // turns false and a new login is needed.
                            onLogout()
                            null
                        }
                        is Either.Value -> {
                            // Stores the new token pair first, so get_bearer can return it as the
                            // refreshed credentials.
                            onLogin(e.value)
                            get_bearer()
                        }
                    }
                }
            }
        }
        install(WebSockets) {
            contentConverter = KotlinxWebsocketSerializationConverter(Json)
        }
    }
    //endregion

    init {
        ApiRoute.disablePrinting()
    }

    /**
     * Returns null unless both tokens are held. After a restart only the refresh token is loaded,
     * so this stays null until onLogin runs.
     */
    internal fun get_bearer(): BearerTokens? {
        val acc = _accessToken ?: return null
        val ref = _refreshToken ?: return null
        return BearerTokens(acc, ref.toString())
    }

    internal suspend fun <TReq, TRes> callRoute(
        using: HttpClient,
        route: ApiRoute<TReq, TRes>,
        body: TReq,
        wasInternal: Boolean = false
    ): Either<ErrorResponse, TRes> {
        // A missing server URL throws IllegalStateException, which the Exception branch below
        // catches and returns as an error with its message.
        return try {
            route.call(
                IClient.Default(using, _server ?: throw IllegalStateException("No server URL set.")),
                body
            )
        } catch(e: CancellationException) {
            println("Coroutine calling ${route.verb} ${route.pattern} was cancelled.")
            // Cancellation becomes an error value instead of being rethrown.
            error(ErrorResponse("Coroutine calling ${route.verb} ${route.pattern} was cancelled."))
        } catch(e: Exception) {
            println("Call to ${route.pattern} ran into an exception: ${e.message} (${e::class.simpleName})")
            error(ErrorResponse(e.message ?: "Unknown error."))
        }
    }

    suspend fun <TReq, TRes> callRoute(route: ApiRoute<TReq, TRes>, body: TReq): Either<ErrorResponse, TRes> =
        callRoute(_client, route, body)

    suspend fun <TParams, TEvent> callCSE(
        route: CSERoute<TParams, TEvent>,
        params: TParams,
        body: suspend (suspend (TEvent) -> Unit) -> Unit
    ): Either<ErrorResponse, Unit> {
        // Only cancellation is caught here, unlike callRoute. Other exceptions, including a
        // missing server URL, reach the caller.
        return try {
            route.call(
                IClient.Default(_client, _server ?: throw IllegalStateException("No server URL set.")),
                params = params,
                body = body
            )
        } catch(e: CancellationException) {
            error(ErrorResponse("Event stream disconnected."))
        }
    }

    //region hooks
    fun onLogin(tokens: TokenResponse) {
        _refreshToken = tokens.refresh
        _accessToken = tokens.access

        // Only the refresh token is persisted, and the access token is lost on exit.
        _refAcc.save(tokens.refresh)
    }

    fun onSelectServer(server: String) {
        _server = server
        _serverAcc.save(server)
    }

    fun onLogout() {
        // The selected server is kept, and onClearServer removes it separately.
        _refAcc.erase()
        _refreshToken = null
        _accessToken = null
    }

    fun onClearServer() {
        _server = null
        _serverAcc.erase()
    }
    //endregion

    //region state
    fun isAuthenticated(): Boolean = get_bearer() != null
    val server: String? get() = _server
    //endregion

    fun shutdown() {
        // Both clients are closed, so no further calls can succeed.
        _authClient.close()
        _client.close()
    }
}
