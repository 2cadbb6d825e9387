/*
 * A shared coroutine scope that runs work on Dispatchers.Default.
 */
package com.caltetix.galvevia.server.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

object ServerScope: CoroutineScope {
    /**
     * With SupervisorJob, a failed child does not cancel its sibling coroutines or the scope
     * itself.
     */
    private val _actualScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override val coroutineContext: CoroutineContext = _actualScope.coroutineContext
}
