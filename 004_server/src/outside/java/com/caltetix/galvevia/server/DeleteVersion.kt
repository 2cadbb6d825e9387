/*
 * Passes the user and version id to ProjectHandler.deleteVersion and returns that call's result
 * unchanged.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class DeleteVersion(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, id: Uuid) = handler.deleteVersion(user, id)
}
