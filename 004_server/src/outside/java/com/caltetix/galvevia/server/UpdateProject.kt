/*
 * Hands the user and the id-plus-partial-project Pair to ProjectHandler.updateProject without
 * splitting it, so the handler reads both parts.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class UpdateProject(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: Pair<Uuid, PartialProjectRequest>) = handler.updateProject(user, request)
}
