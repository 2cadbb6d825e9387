package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs refreshAdminBase off the caller's thread and suspends until it finishes.
 */
private suspend fun HomeVM.refreshAdminScope() = withContext(Dispatchers.Default) { refreshAdminBase() }
