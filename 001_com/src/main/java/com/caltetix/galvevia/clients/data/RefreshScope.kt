package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [refreshBody] on the default dispatcher. */
internal suspend fun ProjectVM.refreshScope() = withContext(Dispatchers.Default) {
  // The caller suspends until refreshBody finishes, then gets its result.
  refreshBody()
}
