/*
 * Runs ProjectHandler.accessibleProjectCSE with the flag true inside an Exposed transaction and
 * discards its result.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class ProjectAccessCseCheck: suspend (Uuid, User) -> Unit {
    /**
     * This function type takes the project id first and then the user, while the handler call
     * below takes the user before the id.
     */
    override suspend fun invoke(projectId: Uuid, user: User) {
        transaction {
            ProjectHandler.accessibleProjectCSE(this, user, projectId, true)
        }
    }
}
