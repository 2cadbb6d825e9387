package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the home SSE connection off the caller's thread, suspending until it returns.
 */
private suspend fun HomeVM.specialScope() = withContext(Dispatchers.Default) { connectSseAndHandle() }
