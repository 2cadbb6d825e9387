package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeVM.mkProject(name: String, isPublic: Boolean) {
    // Suspends until mkProjectBody finishes, running it on the Default dispatcher.
    withContext(Dispatchers.Default) {
        mkProjectBody(name, isPublic)
    }
}
