/*
 * Runs benchmark creation on the Default dispatcher, suspending until it completes.
 */
package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProjectVM.mkBenchmarkWithScope(name: String) = withContext(Dispatchers.Default) { mkBenchmarkWithScopeBody(name) }
