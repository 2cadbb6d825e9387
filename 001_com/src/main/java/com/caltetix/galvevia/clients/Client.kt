package com.caltetix.galvevia.clients

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.common.error
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.sse.SSE
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The desktop's connection to the server that [AuthProvider] holds. Requests carry the
 * provider's bearer tokens, and an expired access token is refreshed with its refresh token.
 * Create it once with construct, then reach it through get.
 */
class Client private constructor(private val _auth: AuthProvider) : IClient {
    // Without the Auth plugin, so that a token refresh does not itself wait for a refresh.
    private val _authClient = platformClient {
        install(ContentNegotiation) { json() }
    }

    override val client: HttpClient = platformClient {
        install(ContentNegotiation) { json() }
        install(SSE)
        install(Auth) {
            bearer {
                // The provider is read on every request, so a login or logout takes effect at once.
                cacheTokens = false
                loadTokens { _auth.asBearer() }
                refreshTokens {
                    val refresh = _auth.refresh.value ?: return@refreshTokens null
                    when (val res = callRoute(_authClient, Routes.Auth.refresh, RefreshRequest(refresh))) {
                        is Either.Error -> {
                            // The refresh token is no longer accepted, so the session has ended.
                            _auth.onLogout()
                            null
                        }
                        is Either.Value -> {
                            _auth.onRefresh(res.value)
                            _auth.asBearer()
                        }
                    }
                }
            }
        }
    }

    override val serverUrl: String get() = _auth.server.value ?: throw IllegalStateException("No server URL set.")

    private suspend fun <TReq, TRes> callRoute(using: HttpClient, route: ApiRoute<TReq, TRes>, body: TReq): Either<ErrorResponse, TRes> =
        try {
            route.call(IClient.Default(using, serverUrl), body)
        } catch (e: CancellationException) {
            error(ErrorResponse("!!CORO CANCELLATION!! ${route.verb} ${route.pattern}"))
        } catch (e: Exception) {
            // An unreachable server or a broken connection comes back as an error value.
            error(ErrorResponse(e.message ?: "Could not reach the server (${e::class.simpleName})."))
        }

    suspend fun <TReq, TRes> callRoute(route: ApiRoute<TReq, TRes>, body: TReq): Either<ErrorResponse, TRes> =
        callRoute(client, route, body)

    suspend fun <TParams, TEvent> callSSE(
        route: SSERoute<TParams, TEvent>,
        params: TParams,
        onEvent: suspend (Either<ErrorResponse, TEvent>) -> Unit
    ): Either<ErrorResponse, Unit> = route.call(this, params, onEvent)

    suspend fun <TEvent> callSSE(
        route: SSERoute<Unit, TEvent>,
        onEvent: suspend (Either<ErrorResponse, TEvent>) -> Unit
    ): Either<ErrorResponse, Unit> = route.call(this, Unit, onEvent)

    companion object {
        private var _instance: Client? = null

        private val _lock = ReentrantLock()

        /**
         * Construct the [Client] instance on the given provider. Fails if it was already constructed.
         */
        fun construct(auth: AuthProvider): Client = _lock.withLock {
            if (_instance != null) throw IllegalStateException("Client is already constructed.")
            Client(auth).also { _instance = it }
        }

        /**
         * Get the [Client] instance. Must be used strictly after the client is constructed.
         */
        fun get(): Client =
            _instance ?: throw IllegalStateException("Client is not yet constructed.")
    }
}
