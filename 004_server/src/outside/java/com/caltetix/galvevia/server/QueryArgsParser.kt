/*
 * Reads a route's Uuid from the query string through parseQuery. There is no null check or
 * RouteError mapping here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class QueryArgsParser<TReq : Any>(private val route: ApiRoute<TReq, Uuid, *>) : suspend (ApplicationCall) -> Uuid {
    override suspend fun invoke(call: ApplicationCall): Uuid {
        return route.parseQuery(call.request.queryParameters)
    }
}
