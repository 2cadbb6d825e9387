package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

/**
 * Unlike the other variants, nothing here maps a failed parse to a RouteError.
 */
suspend fun ApiRoute<Uuid, *, *, Uuid>.deleteAdminQuery(call: ApplicationCall): Uuid =
  parseQuery(call.request.queryParameters)
