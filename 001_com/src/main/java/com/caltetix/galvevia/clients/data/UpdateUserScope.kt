/*
 * Runs updateUserWork on Dispatchers.Default, so the caller suspends until the update and its
 * follow-up finish.
 */
package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

private suspend fun HomeVM.updateUserScope(id: Uuid, isAdmin: Boolean?, projectLimit: Int?)
= withContext(Dispatchers.Default) { updateUserWork(id, isAdmin, projectLimit) }
