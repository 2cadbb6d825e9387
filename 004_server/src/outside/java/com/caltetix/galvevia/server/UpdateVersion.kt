/*
 * Hands the user and the id-plus-partial-version Pair to ProjectHandler.updateVersion without
 * splitting it, so the handler reads both parts.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class UpdateVersion(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: Pair<Uuid, PartialVersionRequest>) = handler.updateVersion(user, request)
}
