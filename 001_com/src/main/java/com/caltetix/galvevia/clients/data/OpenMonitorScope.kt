package com.caltetix.galvevia.clients.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine-scope helper for opening a monitor connection of a [ProjectVM]; the work runs on
 * [Dispatchers.Default].
 */
internal class OpenMonitorScope(val vm: ProjectVM) {
  /**
   * Suspends the caller until openMonitorWithScopeBody finishes on the Default dispatcher.
   */
  suspend fun openMonitor() = withContext(Dispatchers.Default) { vm.openMonitorWithScopeBody() }
}
