/*
 * Forwards the user and entry request unchanged to ProjectHandler.createEntry, so its result and
 * any failure come straight from the handler.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler

class CreateEntry(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: EntryRequest) = handler.createEntry(user, request)
}
