/*
 * Produces an empty request cast to the version request type.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.VersionRequest

private suspend fun emptyVersionRequest(): VersionRequest = EmptyRequest() as VersionRequest
