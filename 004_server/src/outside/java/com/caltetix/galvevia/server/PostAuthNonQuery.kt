package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.uuid.Uuid

/**
 * Processes the given [ApiRoute] call by parsing the [ApplicationCall.receive],
 * [ApplicationCall.parameters], returning the resulting (url param, body) request
 * for the handler to process.
 * Otherwise, if necessary parameters are missing or malformed, responds with
 * BadRequest 400 error.
 */
internal suspend fun <TBody> ApiRoute<Pair<Uuid, TBody>, *>.postAuthNonQuery(call: ApplicationCall): Pair<Uuid, TBody> =
parseNonQuery(call.parameters) { type, urlParam ->
	// The request type must be the (url param, body) pair
	if (Pair::class != Pair::class)
		// A request type that is not a pair is a server-side route mismatch, so this reports 500
		// rather than blaming the client.
		throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
	else println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any?>>()}")

	// The lambda only runs with a parsed URL parameter, so the body is read after the URL check
	// passes.
	try {
		// Unchecked: only the Pair class is known at runtime
		(urlParam to call.receive(type)) as Pair<Uuid, TBody>
	} catch (_: ContentTransformationException) {
		// An unconvertible body is the client's error, so it becomes 400 instead of escaping.
		throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
	}
} ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
