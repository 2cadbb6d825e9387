package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * Represents an empty request.
 */
@Serializable
class EmptyRequest
