package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * Has no properties, so it serializes as an empty object, {} in JSON.
 */
@Serializable
class EmptyResponse
