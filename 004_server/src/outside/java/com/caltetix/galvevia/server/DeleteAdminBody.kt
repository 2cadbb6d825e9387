/*
 * Reads the request body of a call as a Uuid for a route whose body type is Uuid?, and reports a
 * body that cannot be converted as a 400 Bad Request.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.Uuid

suspend fun ApiRoute<*, *, Uuid?, Uuid>.deleteAdminBody(call: ApplicationCall): Uuid =
  try {
    call.receive(Uuid::class)
  } catch (e: ContentTransformationException) {
    // The message includes the route's verb and pattern, which identify the endpoint whose body
    // failed to convert.
    throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
  }
