/*
 * Does the same transaction-wrapped access check as ProjectAccessCheck, but passes true as the
 * last argument to ProjectHandler.accessibleProject. The returned value is discarded.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class ProjectAccessCheckWithFlag: suspend (User, Uuid) -> Unit {
    override suspend fun invoke(user: User, projectId: Uuid) {
        transaction { ProjectHandler.accessibleProject(this, user, projectId, true) }
    }
}
