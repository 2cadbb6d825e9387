package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the home SSE connection off the caller's thread, suspending until it returns.
 */
private suspend fun HomeVM.specialScope() = withContext(Dispatchers.Default) { connectSseAndHandle() }

/** Runs [specialBody] on the default dispatcher. */
internal suspend fun ProjectVM.specialScope() = withContext(Dispatchers.Default) {
  // The caller suspends until specialBody finishes, then gets its result.
  specialBody()
}
