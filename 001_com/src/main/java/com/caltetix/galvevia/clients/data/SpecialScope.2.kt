package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [specialBody] on the default dispatcher. */
internal suspend fun ProjectVM.specialScope() = withContext(Dispatchers.Default) {
  // The caller suspends until specialBody finishes, then gets its result.
  specialBody()
}
