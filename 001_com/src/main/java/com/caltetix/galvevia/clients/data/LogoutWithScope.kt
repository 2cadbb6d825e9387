/*
 * Wraps logout as a suspending callable taking a coroutine scope; each call runs logoutBody on
 * Dispatchers.Default with the stored everywhere flag.
 */
package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogoutWithScope(
    private val vm: HomeVM,
    private val everywhere: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Default) { logoutBody(vm, everywhere) }
    }
}
