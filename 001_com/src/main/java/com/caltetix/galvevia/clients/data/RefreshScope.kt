package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [refreshProject] on the default dispatcher. */
internal suspend fun ProjectVM.refreshScope() = withContext(Dispatchers.Default) {
  // The caller suspends until refreshProject finishes, then gets its result.
  refreshProject()
}
