/*
 * Wraps invite creation as a suspending callable taking a coroutine scope; each call runs
 * inviteBody on Dispatchers.Default with the stored admin flag and clipboard.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MkInviteWithScope(
    private val vm: HomeVM,
    private val asAdmin: Boolean,
    private val clipboard: Clipboard,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Default) { inviteBody(vm, asAdmin, clipboard) }
    }
}
