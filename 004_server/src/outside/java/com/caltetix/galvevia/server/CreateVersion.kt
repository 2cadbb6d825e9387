/*
 * Forwards the user and version request unchanged to ProjectHandler.createVersion, so its result
 * and any failure come straight from the handler.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler

class CreateVersion(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: VersionRequest) = handler.createVersion(user, request)
}
