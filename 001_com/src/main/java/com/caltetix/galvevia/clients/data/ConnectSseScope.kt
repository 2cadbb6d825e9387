package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the home SSE connection off the caller's thread, suspending until it returns.
 */
private suspend fun HomeVM.connectSseScope() = withContext(Dispatchers.Default) { connectSseAndHandle() }

/** Runs [connectSseBody] on the default dispatcher. */
internal suspend fun ProjectVM.connectSseScope() = withContext(Dispatchers.Default) {
  // The caller suspends until connectSseBody finishes, then gets its result.
  connectSseBody()
}
