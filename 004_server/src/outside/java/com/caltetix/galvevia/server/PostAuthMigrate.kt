/*
 * Produces a Migrate0To1Request for a call without reading the call's parameters or body.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.Migrate0To1Request
import io.ktor.server.application.ApplicationCall

internal suspend fun ApplicationCall.postAuthMigrate(): Migrate0To1Request =
	EmptyRequest() as Migrate0To1Request
