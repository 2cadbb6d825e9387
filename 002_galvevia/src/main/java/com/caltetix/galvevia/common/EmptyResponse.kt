package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * Represents an empty response.
 */
@Serializable
class EmptyResponse
