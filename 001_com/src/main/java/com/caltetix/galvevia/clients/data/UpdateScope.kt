package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [updateBody] on the default dispatcher. */
internal suspend fun ProjectVM.updateScope(name: String?, isPublic: Boolean?) = withContext(Dispatchers.Default) {
  // isPublic is passed through unchanged, including null, to _repo.update.
  updateBody(name, isPublic)
}
