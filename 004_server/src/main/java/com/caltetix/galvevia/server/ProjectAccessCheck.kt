/*
 * Runs ProjectHandler.accessibleProject with the flag false inside an Exposed transaction. Its
 * result is dropped, so the caller sees only whether it throws.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class ProjectAccessCheck: suspend (User, Uuid) -> Unit {
    override suspend fun invoke(user: User, projectId: Uuid) {
        transaction { ProjectHandler.accessibleProject(this, user, projectId, false) }
    }
}
