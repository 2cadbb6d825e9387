/*
 * Builds a request-argument function that ignores the call and always returns a fresh EmptyRequest
 * typed as ProjectRequest.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ProjectRequest
import io.ktor.server.application.ApplicationCall

fun emptyProjectArgs(): suspend (ApplicationCall) -> ProjectRequest =
    { _ -> EmptyRequest() as ProjectRequest }
