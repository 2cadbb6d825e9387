package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import io.ktor.http.HttpStatusCode

// migrate01 is not suspending; the reference is adapted to a suspend function type
fun projectHandlerMigrate01Ref(handler: ProjectHandler): suspend (User, Migrate0To1Request) -> Pair<HttpStatusCode, HomeResponse> = handler::migrate01
