/*
 * Binds a given ProjectHandler's createProject to a suspend function value that takes the User,
 * then the ProjectRequest, and returns a status paired with a ProjectResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import io.ktor.http.HttpStatusCode

fun projectHandlerCreateProjectRef(handler: ProjectHandler): suspend (User, ProjectRequest) -> Pair<HttpStatusCode, ProjectResponse> = handler::createProject
