package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ApiRoute.ReqBodySource
import com.caltetix.galvevia.common.ApiRoute.ReqBodySource.*
import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.FindUserById
import com.caltetix.galvevia.server.SSEBus
import com.caltetix.galvevia.server.db.User
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.route
import io.ktor.server.response.header
import io.ktor.server.application.plugin
import io.ktor.http.HttpMethod
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.sse.SSE
import io.ktor.server.sse.SSEServerContent
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.webSocket
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

// Builds a route handler that requires an authenticated admin user and maps route errors to JSON responses.
inline fun <reified T> wrapperAdmin(
    crossinline wrapper: suspend (User, T) -> Pair<HttpStatusCode, Any>,
    crossinline getter: suspend RoutingCall.() -> T
): suspend RoutingContext.() -> Unit = {
    try {
        val principal = this.call.principal<JWTPrincipal>()
        val uid = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction(statement = FindUserById(uid))
        if(!user.isAdmin) throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // Parsed only after the admin check, so a malformed body from a non-admin gets 401 or 403,
        // not 400.
        val req = this.call.getter()
        val (stat, msg) = wrapper(user, req)
        // Set first so respond sends msg with this status rather than the default.
        this.call.response.status(stat)
        this.call.respond(msg)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // The RouteError message reaches the client; a null message becomes "Unknown error".
        this.call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        this.call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        // Details stay in the log; the client gets a fixed message.
        this.call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}

// Builds a route handler: reads the request with getter, passes it to wrapper and responds with the resulting status and body; errors become JSON error responses.
inline fun <T, reified TRes: Any> wrapper(crossinline getter: suspend (RoutingCall) -> T, crossinline wrapper: suspend (T) -> Pair<HttpStatusCode, TRes>): suspend RoutingContext.() -> Unit = {
    try {
        // The getter runs inside the try, so a body it cannot read raises BadRequestException and
        // gets the 400 reply below.
        val result = wrapper(getter(call))
        // Status is set before respond, which sends it with the body.
        call.response.status(result.first)
        call.respond(result.second)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            text = Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            contentType = ContentType.Application.Json,
            status = e.status,
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        // The client gets a fixed message; the exception detail only reaches the log.
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.BadRequest,
        )
    } catch (e: Exception) {
        // Must stay last, or it would catch RouteError and BadRequestException first.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.InternalServerError,
        )
    }
}

/**
 * Builds an authenticated route handler: the JWT user is resolved, the getter reads the
 * request input, and the wrapper's status/body pair is sent back. Errors are turned into
 * JSON error responses by [RouteError.Companion.wrappedAuth].
 */
inline fun <TReq, reified TRes : Any> wrapperAuth(crossinline wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>, crossinline getter: suspend (RoutingCall) -> TReq): suspend RoutingContext.() -> Unit = {
    with(RouteError) {
        // The getter runs inside this block, so request input is read only after the user is
        // resolved, and its exceptions reach wrappedAuth.
        wrappedAuth { user ->
            wrapper(user, getter(call))
        }
    }
}

inline fun <reified TReq : Any, reified TRes : Any> Route.wrapper(api: ApiRoute<TReq, TRes>, selector: (Route).(String, suspend RoutingContext.() -> Unit) -> Route, crossinline wrapper: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Checked once at route registration, so a route that needs another elevation fails at startup
    // instead of on a request.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // Reads the request out of the call, depending on where the route takes its input from
    val getter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        // A body that cannot be deserialized into TReq becomes a RouteError with 400 Bad Request.
        ApiRoute.ReqBodySource.BODY -> { { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } } }
        ApiRoute.ReqBodySource.PARAMS -> { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.QUERY -> { { api.parseQuery(request.queryParameters) } }
        ApiRoute.ReqBodySource.NON_BODY -> { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.NON_QUERY -> { {
            // Keeps the ApplicationCall reachable so the body callback passed to parseNonQuery can
            // receive the body.
            val call = this
            api.parseNonQuery(parameters) { _, _ ->
                try { call.receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            } ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        } }
    }

    return selector(api.pattern) {
        // The request is parsed before the handler runs, so any parsing RouteError is thrown
        // before wrapper is called.
        val (status, response) = wrapper(getter(call))
        call.respond(status, response)
    }
}

// Builds an authenticated route: the request is parsed according to the route's body source
// and passed, together with the user, to the wrapper.
inline fun <reified TReq : Any, reified TRes : Any> Route.wrapperAuth(
    api: ApiRoute<TReq, TRes>,
    selector: Route.(pattern: String, body: suspend RoutingContext.() -> Unit) -> Route,
    crossinline wrapper: suspend (user: User, req: TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checked while the route is being built, so a route with the wrong elevation fails at setup
    // with IllegalArgumentException, not on a request.
    require(api.elevation == Elevation.AUTH) {
        "${api.verb} ${api.pattern} can only be used with ${api.elevation}"
    }

    // For EmptyRequest the body source is ignored and nothing is read from the call.
    @Suppress("UNCHECKED_CAST")
    val reqGetter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq } // TReq is EmptyRequest here, checked above.
    } else {
        // The parsing strategy is chosen once per route, not per request. A null result from a
        // parser becomes a 400 RouteError.
        when (api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> {
                {
                    try {
                        receive<TReq>()
                    } catch (_: ContentTransformationException) {
                        // Only content-transformation failures become a 400. Any other exception
                        // from receive propagates unchanged.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                    }
                }
            }
            ApiRoute.ReqBodySource.PARAMS -> {
                {
                    api.parseParams(parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            ApiRoute.ReqBodySource.QUERY -> {
                { api.parseQuery(request.queryParameters) }
            }
            ApiRoute.ReqBodySource.NON_BODY -> {
                {
                    api.parseNonBody(request.queryParameters, parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            ApiRoute.ReqBodySource.NON_QUERY -> {
                {
                    api.parseNonQuery(parameters, api.nonQueryArgs<TReq>(this))
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
    }

    return selector(api.pattern, wrapperAuth(wrapper, reqGetter))
}

// Builds an admin-only route: it checks the route's elevation, picks how the request
// is read from the call according to the route's body source, and hands the result to the
// selector together with a wrapping handler.
inline fun <reified TReq: Any, reified TRes : Any> Route.wrapperAdmin(api: ApiRoute<TReq, TRes>,
                                  selector: Route.(String, suspend RoutingContext.() -> Unit) -> Route,
                                  noinline wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // A non-admin route fails here, at registration, before any request is served.
    if (api.elevation != Elevation.ADMIN) {
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    }

    // The getter is picked once, when the route is built, so each request only runs the chosen
    // reader; an EmptyRequest route never touches the body or parameters.
    val getter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
            { EmptyRequest() as TReq }
            // this is a comparison between the java.lang.Class of KClass<TReq> and the one of EmptyRequest
        // if given a TReq that isn't EmptyRequest, fall back to retrieving from req body/params/query/anywhere as needed
    } else when (api.bodySource) {
        BODY ->
            { { try {
                // Only ContentTransformationException becomes a 400; any other exception from
                // receive propagates unchanged.
                receive<TReq>()
            } catch(e: ContentTransformationException) {
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) // transform exception to 400
            } } }
        // A null from the parser becomes a 400, as with NON_BODY and NON_QUERY.
        PARAMS ->
            { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        // Unlike the other sources, the query result is returned without a null check.
        QUERY ->
            { { api.parseQuery(request.queryParameters) } }
        NON_BODY ->
            { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        NON_QUERY ->
            { { api.parseNonQuery(parameters, api.nonQueryArgs<TReq>(this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
    }

    return selector(api.pattern, wrapperAdmin(wrapper, getter))
}

/** Registers a GET route for an unauthenticated API route, reading the request according to its body source. */
inline fun <reified TReq : Any, reified TRes : Any> Route.get(api: ApiRoute<TReq, TRes>, noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Checked once, when the route is registered, so a route with any other elevation fails at
    // setup rather than on a request.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // The reader is picked once per route, not per call; an EmptyRequest route never reads the
    // body or parameters, whatever its body source.
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        ApiRoute.ReqBodySource.BODY -> { call: ApplicationCall ->
            try { call.receive<TReq>() }
            catch (_: ContentTransformationException) {
                // A body that can't be converted to TReq becomes a 400 RouteError naming the
                // route.
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ApiRoute.ReqBodySource.PARAMS -> { call: ApplicationCall ->
            api.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.QUERY -> { call: ApplicationCall -> api.parseQuery(call.request.queryParameters) }
        ApiRoute.ReqBodySource.NON_BODY -> { call: ApplicationCall ->
            api.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.NON_QUERY -> { call: ApplicationCall ->
            // The body is only read when the parser asks for it
            api.parseNonQuery(call.parameters) { _, _ ->
                try { call.receive<TReq>() }
                catch (_: ContentTransformationException) {
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            } ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return get(api.pattern) {
        // A RouteError from reading the request is thrown before the handler runs; the handler's
        // status is sent unchanged.
        val (status, response) = handler(getter(call))
        call.respond(status, response)
    }
}

/**
 * Registers a GET route for [api] that requires an authenticated user.
 * The request object is extracted according to the route's body source.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.getAuth(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // A route of any other elevation fails here at registration, before any request arrives.
    if (api.elevation != Elevation.AUTH) {
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    }

    // The request type is chosen once, when the route is registered. EmptyRequest skips every body
    // source, so body and parameters are never read for it.
    val reqExtract : suspend (ApplicationCall) -> TReq = when (TReq::class) {
        EmptyRequest::class -> { { EmptyRequest() as TReq } }
        else -> when (api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> {
                { call ->
                    try {
                        call.receive(TReq::class)
                    } catch (_: ContentTransformationException) {
                        // A body that cannot be converted to TReq becomes a 400 RouteError instead
                        // of escaping as a conversion exception.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                    }
                }
            }

            ApiRoute.ReqBodySource.PARAMS -> {
                { call -> api.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            }

            // Unlike the other sources, a parseQuery result is returned without a null check.
            ApiRoute.ReqBodySource.QUERY -> {
                { call -> api.parseQuery(call.request.queryParameters) }
            }

            ApiRoute.ReqBodySource.NON_BODY -> {
                { call -> api.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            }

            ApiRoute.ReqBodySource.NON_QUERY -> {
                { call ->
                    val nq = api.nonQueryArgs<TReq>(call)
                    api.parseNonQuery(call.parameters, nq) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
    }

    val fullHandler = wrapperAuth(handler, reqExtract)

    return get(api.pattern, fullHandler)
}

/*
 * Builds an admin-only GET route for an API definition: it checks the elevation,
 * picks how the request is read from its body source, and registers the handler
 * under the route's pattern.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.getAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (user: User, req: TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Runs once when the route is registered, so a non-admin API definition fails at startup
    // rather than on a request.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // The reader is chosen once here and reused for every call; EmptyRequest skips the body source
    // entirely, and the cast holds because the classes are equal.
    val reader: suspend (ApplicationCall) -> TReq =
        if (TReq::class == EmptyRequest::class) {
            { EmptyRequest() as TReq }
        } else {
            when (api.bodySource) {
                ApiRoute.ReqBodySource.BODY -> { call ->
                    try { call.receive(TReq::class) } catch (_: ContentTransformationException) {
                        // Only conversion failures become 400; other exceptions from receive
                        // propagate unchanged.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                    }
                }
                ApiRoute.ReqBodySource.PARAMS -> { call ->
                    api.parseParams(call.parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
                ApiRoute.ReqBodySource.QUERY -> { call ->
                    api.parseQuery(call.request.queryParameters)
                }
                // Reads both query and path parameters.
                ApiRoute.ReqBodySource.NON_BODY -> { call ->
                    api.parseNonBody(call.request.queryParameters, call.parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
                // The body is received only if parseNonQuery invokes this callback, whose two
                // arguments are ignored; a null result still gives 400 after a successful body
                // read.
                ApiRoute.ReqBodySource.NON_QUERY -> { call ->
                    // The remaining part of the request is read from the body
                    api.parseNonQuery(call.parameters) { _, _ ->
                        try { call.receive(TReq::class) } catch (_: ContentTransformationException) {
                            throw RouteError("Malformed request body for ${api.verb} ${api.pattern}",
                                HttpStatusCode.BadRequest)
                        }
                    }
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
            }
        }

    return get(api.pattern, wrapperAdmin(handler, reader))
}

/**
 * The unchecked cast is EmptyRequest to TReq, which only happens after TReq's class is compared
 * against EmptyRequest.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified TReq : Any, reified TRes : Any> Route.post(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Fails while the route is being registered rather than on each request, so a route declared
    // with any other elevation cannot be wired through this overload.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // Extracts the request object from the call according to where the route expects its input
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { _ -> EmptyRequest() as TReq }
    } else when (api.bodySource) {
        ReqBodySource.BODY -> { call ->
            try { call.receive<TReq>() }
            catch (e: ContentTransformationException) {
                // Only a body that cannot be converted to TReq becomes a 400; other exceptions
                // from receive propagate unchanged.
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ReqBodySource.PARAMS -> { call ->
            api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ReqBodySource.QUERY -> { call ->
            api.parseQuery(call.request.queryParameters)
        }
        ReqBodySource.NON_BODY -> { call ->
            api.parseNonBody(call.request.queryParameters, call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ReqBodySource.NON_QUERY -> { call ->
            api.parseNonQuery(call.parameters, api.nonQueryArgs<TReq>(call))
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return this.post(api.pattern, wrapper(getter, handler))
}

/**
 * TReq must be reified so the body can be received as TReq and compared against EmptyRequest.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.postAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>,
): Route {
    // Fails when the route is registered rather than per request, so a non-admin route can never
    // be wired through here.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // Builds the request object from the part of the call the route reads it from.
    val body: suspend io.ktor.server.application.ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else {
        when (api.bodySource) {
            // A body that cannot be converted becomes a 400 RouteError instead of propagating.
            ApiRoute.ReqBodySource.BODY ->
                { { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } } }

            ApiRoute.ReqBodySource.QUERY ->
                { { api.parseQuery(request.queryParameters) } }

            ApiRoute.ReqBodySource.PARAMS ->
                { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }

            ApiRoute.ReqBodySource.NON_BODY ->
                { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }

            // The path parameter is paired with the body, as for the other routes.
            ApiRoute.ReqBodySource.NON_QUERY ->
                { { api.parseNonQuery(parameters, api.nonQueryArgs<TReq>(this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        }
    }

    return post(api.pattern, wrapperAdmin(handler, body))
}

/**
 * Registers a DELETE route only for UN_AUTH routes; any other elevation fails at registration,
 * before the server serves requests.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.delete(api: ApiRoute<TReq, TRes>, noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    if (api.elevation != Elevation.UN_AUTH)
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")

    // The request extractor is chosen once at registration, not per call. EmptyRequest skips the
    // body source entirely.
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        // A body that can't be converted becomes a 400 RouteError instead of escaping as
        // ContentTransformationException.
        ApiRoute.ReqBodySource.BODY -> { call -> try { call.receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.PARAMS -> { call ->
            api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.QUERY -> { call -> api.parseQuery(call.request.queryParameters) }
        ApiRoute.ReqBodySource.NON_BODY -> { call ->
            api.parseNonBody(call.request.queryParameters, call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.NON_QUERY -> { call ->
            api.parseNonQuery(call.parameters) { _, _ -> call.receive<TReq>() }
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return delete(api.pattern) {
        val request = getter(call)
        // The handler picks the response status as well as the body.
        val (status, response) = handler(request)
        call.respond(status, response)
    }
}

/**
 * Configures a DELETE route that requires authentication.
 * The [handler] function will be reachable at the pattern specified in [api], and requires the user to be authenticated.
 * The [ApiRoute.ReqBodySource]-specific parameters needed for [api.ReqBodySource] will be loaded automatically.
 * The request body will be parsed into an object of type [TReq] if required.
 *
 * [TReq] may be overridden to `EmptyRequest` iff no body parameters are expected for the given request (e.g. no body, query, or non-body parameters).
 *
 * [handler] may throw a [RouteError] to indicate a non-standard error status code or message.
 *
 * @param api The API route definition.
 * @param handler The function to be called when a DELETE request is received at the specified pattern for this route.
 *                The user authenticated with the request, as well as parsed request parameters as per above will be passed as arguments.
 * @return The route that was configured.
 */
inline fun <reified TReq: Any, reified TRes : Any> Route.deleteAuth(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checks the elevation, builds the request parser for the body source and registers the handler.
    return wrapperAuth(api, Route::delete, handler)
}

/**
 * TReq is reified so its class can be compared with EmptyRequest and passed to receive.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.deleteAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checked once when the route is registered, so a non-admin route fails at startup instead of
    // on a request.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // Reads the request arguments from wherever this route declares them
    val getter: suspend ApplicationCall.() -> TReq =
        if(TReq::class == EmptyRequest::class) { { EmptyRequest() as TReq } }
        else when(api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> { {
                // A body that cannot be converted to TReq becomes a 400 instead of escaping as a
                // server error.
                try { receive(TReq::class) }
                catch(e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            } }
            // A null from the parameter parser means missing or malformed arguments and becomes a
            // 400.
            ApiRoute.ReqBodySource.PARAMS -> { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ApiRoute.ReqBodySource.QUERY -> { { api.parseQuery(request.queryParameters) } }
            ApiRoute.ReqBodySource.NON_BODY -> { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ApiRoute.ReqBodySource.NON_QUERY -> { { api.parseNonQuery(parameters, api.nonQueryArgs<TReq>(this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        }
    return delete(api.pattern, wrapperAdmin(handler, getter))
}

/**
 * Registers [api] as a PATCH route on this [Route].
 * The request value is read according to the route's body source and passed to [handler];
 * only unauthenticated routes are accepted.
 */
inline fun <reified TReq : Any, reified TRes : Any> Route.patch(
	api: ApiRoute<TReq, TRes>,
	noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>
): Route = wrapper(api, Route::patch, handler)

// Registers a PATCH route that requires authentication. It reads the request according to the
// route's body source and then hands the result, with the user, to the route handler.
inline fun <reified TReq : Any, reified TRes : Any> Route.patchAuth(
    api : ApiRoute<TReq, TRes>,
    noinline handler : suspend (user : User, request : TReq) -> Pair<HttpStatusCode, TRes>
) : Route {
    // Checked once when the route is registered, so a route with any other elevation fails at
    // startup instead of on a request.
    require(api.elevation == Elevation.AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    val readRequest : suspend ApplicationCall.() -> TReq = {
        if (TReq::class == EmptyRequest::class) {
            // The cast holds because TReq was just checked to be EmptyRequest, and nothing is read
            // from the call for it.
            @Suppress("UNCHECKED_CAST")
            EmptyRequest() as TReq
        } else when (api.bodySource) {
            // Only a failed body conversion becomes a 400 here; other exceptions from receive
            // propagate unchanged.
            ReqBodySource.BODY      -> { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ReqBodySource.PARAMS    -> api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            ReqBodySource.QUERY     -> api.parseQuery(request.queryParameters)
            ReqBodySource.NON_BODY  -> api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            ReqBodySource.NON_QUERY -> api.parseNonQuery(parameters, api.nonQueryArgs<TReq>(this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }
    return with(api) {
        patch(pattern, wrapperAuth(handler, readRequest))
    }
}

// Registers an admin-only PATCH route. The request object is read from the call according to the
// route's body source; missing or malformed input is reported as a 400 RouteError.
inline fun <reified TReq: Any, reified TRes : Any> Route.patchAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checked once, when the route is registered, so a route declared with any other elevation
    // fails at startup instead of being served under the admin guard.
    if (api.elevation != Elevation.ADMIN)
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")

    // EmptyRequest routes skip the body source entirely and get a fresh instance without reading
    // the call; the cast holds because the classes match.
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        {
            _ -> EmptyRequest() as TReq
        }
    } else when (api.bodySource) {
        // Only ContentTransformationException becomes a 400; any other failure from receive
        // propagates unchanged.
        ApiRoute.ReqBodySource.BODY -> {
            { call ->
                try { call.receive<TReq>() } catch (_: ContentTransformationException) {
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
        ApiRoute.ReqBodySource.PARAMS -> {
            { call -> api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        // Unlike the other sources, a null from parseQuery is returned as is rather than turned
        // into a 400.
        ApiRoute.ReqBodySource.QUERY -> {
            { call -> api.parseQuery(call.request.queryParameters) }
        }
        ApiRoute.ReqBodySource.NON_BODY -> {
            { call ->
                api.parseNonBody(call.request.queryParameters, call.parameters)
                    ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ApiRoute.ReqBodySource.NON_QUERY -> {
            { call ->
                api.parseNonQuery(call.parameters, api.nonQueryArgs<TReq>(call))
                    ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
    }

    return patch(api.pattern, wrapperAdmin(handler, getter))
}

// Registers a POST route for an authenticated API route. The request is read as TReq from the
// body, the parameters or the query, depending on the route's body source.
inline fun <reified TReq: Any, reified TRes: Any> Route.postAuth(api: ApiRoute<TReq, TRes>, noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Rejects routes whose elevation is not AUTH when the route is registered, so a misconfigured
    // route fails at startup instead of on each request.
    if (api.elevation != Elevation.AUTH) throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    // An EmptyRequest type is built directly and never reads the call, whatever the route's body
    // source is.
    return post(api.pattern, wrapperAuth(handler,
        if (TReq::class == EmptyRequest::class) { { _ -> EmptyRequest() as TReq } }
        else when (api.bodySource){
            ReqBodySource.BODY -> { call: ApplicationCall ->
                // get body of type TReq
                try {
                    call.receive<TReq>()
                } catch (e: ContentTransformationException) {
                    // A body that cannot be converted to TReq becomes a 400 RouteError. Other
                    // exceptions from receive pass through unchanged.
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            // A null parse result here, and in the two branches below, is answered with 400.
            ReqBodySource.PARAMS -> { call: ApplicationCall ->
                call.let { api.parseParams(it.parameters) } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
            ReqBodySource.QUERY -> { call: ApplicationCall ->
                api.parseQuery(call.request.queryParameters)
            }
            ReqBodySource.NON_BODY -> { call: ApplicationCall ->
                call.let {
                    api.parseNonBody(it.request.queryParameters, it.parameters)
                } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
            ReqBodySource.NON_QUERY -> { call: ApplicationCall ->
                call.let { api.parseNonQuery(it.parameters, api.nonQueryArgs<TReq>(it)) } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
        }
    ))
}

// SSE route wrapper for unauthenticated routes: checks the elevation and lets the bus
// built by prepare supply the events.
inline fun <reified TParams : Any, reified TEvent : Any> Route.sse(
    api: SSERoute<TParams, TEvent>,
    noinline prepare: suspend (TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>
) {
    // Routes with any elevation other than UN_AUTH fail here, when the route is set up rather than
    // on a request.
    require(api.elevation == Elevation.UN_AUTH) { "SSE ${api.pattern} can only be used with ${api.elevation}" }
    // Events pass to send unchanged, the bus is given unRegistered() in the third hook, and the
    // other hooks do nothing.
    wrapSSE(
        api,
        { _, _ -> },
        { _, params, sender -> prepare(params, sender) },
        { bus, _, _ -> bus.unRegistered() },
        { event, send -> send(event) },
        { _, _, _, _ -> }
    )
}

// ---- Begin SSE Route Wrappers ----

// note: in this chapter, SHIT might get real.

inline fun <reified TParams : Any, reified TEvent : Any, reified TInter : Any, reified TFlow : Any> Route.wrapSSE(
    api: SSERoute<TParams, TEvent>,
    noinline extra: suspend (ApplicationCall, TParams) -> TInter, // step 1: get extra data
    noinline prepare: suspend (TInter, TParams, sender: suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>, // step 2: register the event bus
    noinline extract: suspend (SSEBus<TEvent>, TInter, TParams) -> SharedFlow<TFlow>, // step 3: extract the field from the bus
    noinline handler: suspend (TFlow, sender: suspend (TEvent) -> Unit) -> Unit, // step 4: sender
    noinline onCancel: suspend (SSEBus<TEvent>, TInter, TParams, CancellationException) -> Unit // on disconnect
) {
    // extra (the user check) runs before the stream starts, so a refusal keeps its status and body.
    route(api.pattern, HttpMethod.Get) {
        plugin(SSE)
        handle {
            val inter = try {
                val params = api.extractParams(call.parameters)
                    ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)
                extra(call, params)
            } catch (e: RouteError) {
                call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
                return@handle
            }
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Arguments go to the session's wrapAuthSSE by position, with onCancel ahead of handler,
            // unlike this function's own parameter order. Keep both orders matched when either
            // signature changes.
            call.respond(SSEServerContent(call) { wrapAuthSSE(api, { _, _ -> inter }, prepare, extract, onCancel, handler) })
        }
    }
}

/**
 * The user comes from the JWT claim "pb-user-id"; a missing claim fails with 401. verifyUser runs
 * inside the extra step, so it can reject the request before prepare registers anything. The bus
 * is keyed by user id for both register and disconnect. An Either.Error from the flow closes the
 * stream.
 */
inline fun <reified TParams : Any, reified TEvent : Any> Route.wrapAuthSSE(
    api: SSERoute<TParams, TEvent>,
    noinline verifyUser: suspend (User, TParams) -> Unit,
    noinline prepare: suspend (User, TParams, sender: suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>,
) = wrapSSE(
    api = api,
    extra = { call, params ->
        val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction(statement = FindUserById(userId))
        verifyUser(user, params)
        user
    }, prepare = prepare,
    extract = { bus, user, _ -> bus.register(user.id.value) },
    handler = { it, sender -> when(it) {
        is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
        is Either.Value -> sender(it.value)
    } },
    onCancel = { bus, user, _, _ -> bus.disconnect(user.id.value) }
)

// ---- End SSE Route Wrappers ----

inline fun <reified TParams : Any, reified TEvent: Any> Route.sseAuth(api: SSERoute<TParams, TEvent>, noinline verifyUser: suspend (User, TParams) -> Unit, noinline prepare: suspend (User, TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>) {
    // Only AUTH routes are accepted, because the user is read from the JWT claim.
    if (api.elevation != Elevation.AUTH) {
        throw IllegalArgumentException("SSE ${api.pattern} can only be used with ${api.elevation}")
    }
    // The bus registers and disconnects by the same user id, so a cancelled stream removes exactly
    // the registration this connection made.
    wrapSSE(
        api = api,
        extra = { call, params ->
            // The authenticated user is identified by the "pb-user-id" claim of the JWT
            val userId = call.authentication.principal<JWTPrincipal>()
                ?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

            transaction(statement = FindUserById(userId))
                .also { verifyUser(it, params) }
        },
        prepare = prepare,
        extract = { bus, u, _ -> bus.register(u.id.value) },
        onCancel = { bus, u, _, _ -> bus.disconnect(u.id.value) },
        handler = { evt, send ->
            when (evt) {
                is Either.Error -> {
                    // An Error event ends the stream by throwing a RouteError with status 423
                    // Locked instead of forwarding anything to the client.
                    throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
                }
                is Either.Value -> {
                    send(evt.value)
                }
            }
        }
    )
}

// Admin-only SSE route: the authenticated user must be an admin.
inline fun<reified TParams : Any, reified TEvent : Any> Route.sseAdmin(
    api: SSERoute<TParams, TEvent>,
    noinline prepare: suspend (User, TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>
) {
    // Checked once at route registration, so a mismatched elevation fails startup rather than
    // individual requests.
    if(api.elevation != Elevation.ADMIN)
        throw IllegalArgumentException("SSE ${api.pattern} can only be used with ${api.elevation}")

    wrapAuthSSE(
        api,
        { user, _ -> if(!user.isAdmin) throw RouteError("Admin access required", HttpStatusCode.Forbidden) },
        prepare
    )
}

// Client-sent events over a websocket: setup once per connection, then handle each event until the socket closes.
inline fun<reified TParams, reified TEvent, TInter, TExtra> Route.wrapCSE(
    api: CSERoute<TParams, TEvent>,
    noinline extra: suspend (ApplicationCall, TParams) -> TInter,
    noinline setup: suspend (TParams, TInter) -> TExtra,
    noinline onClose: suspend (TParams, TInter, TExtra) -> Unit,
    noinline handler: suspend (TParams, TInter, TExtra, TEvent) -> Unit
) {
    webSocket(api.pattern) {
        val params = receiveDeserialized<TParams>()
        val inter = extra(call, params)
        // Failures in extra or setup happen before the try, so onClose is not called for them.
        val ex = setup(params, inter)
        // The loop has no normal exit. It ends only when receiving or the handler throws, and
        // onClose then runs before the exception propagates.
        try {
            while(true) handler(params, inter, ex, receiveDeserialized<TEvent>())
        }
        finally {
            onClose(params, inter, ex)
        }
    }
}

@PublishedApi
internal fun findUser(userId: String): User
{
    // An unknown id counts as an authorization failure, not as a missing resource.
    return User.findById(Uuid.parse(userId)) ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
}

inline fun <reified TParams: Any, reified TEvent: Any, TExtra: Any> Route.cseAuth(
    api: CSERoute<TParams, TEvent>,
    noinline verifyUser: suspend (TParams, User) -> Unit,
    noinline setup: suspend (TParams, User) -> TExtra,
    noinline onClose: suspend (TParams, User, TExtra) -> Unit,
    noinline handler: suspend (TParams, User, TExtra, TEvent) -> Unit,
) {
    // Checked once when the route is registered, so a mismatched elevation fails at startup
    // instead of on each connection.
    require(api.elevation == Elevation.AUTH) { "CSE ${api.pattern} can only be used with ${api.elevation}" }
    // Resolves the user from the JWT claim, then lets verifyUser reject it.
    val extra: suspend (ApplicationCall, TParams) -> User = { call, params ->
        val userId =
            call.authentication.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)

        val user = transaction {
            // A missing user throws inside the transaction, so the error escapes it and verifyUser
            // never runs.
            findUser(userId)
        }
        verifyUser(params, user)
        user
    }

    webSocket(api.pattern) {
        cseAuthSession(api, extra, setup, handler, onClose)
    }
}

inline fun <reified TParams: Any, reified TEvent: Any, TExtra: Any> Route.cseAdmin(
    api: CSERoute<TParams, TEvent>,
    noinline setup: suspend (TParams, User) -> TExtra,
    noinline onClose: suspend (TParams, User, TExtra) -> Unit,
    noinline handler: suspend (TParams, User, TExtra, TEvent) -> Unit,
) {
    require(api.elevation == Elevation.ADMIN) { "CSE ${api.pattern} can only be used with ${api.elevation}" }
    // This admin check is the only difference from cseAuth; non-admins are rejected with
    // NOT_AUTHORIZED, the same reason as a missing user.
    val verifyUser: suspend (TParams, User) -> Unit = { _, user ->
        if (!user.isAdmin)
            throw RouteError.CSERouteError("Admin access required", CloseReasons.NOT_AUTHORIZED)
    }
    // Resolves the user from the JWT claim, then lets verifyUser reject it.
    val extra: suspend (ApplicationCall, TParams) -> User = { call, params ->
        val userId =
            call.authentication.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)

        val user = transaction {
            findUser(userId)
        }
        verifyUser(params, user)
        user
    }


    webSocket(api.pattern) {
        cseAuthSession(api, extra, setup, handler, onClose)
    }
}
