package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

/**
 * Property names become the serialized keys, so renaming one changes the wire format.
 */
@Serializable
data class ProjectResponse(val id: Uuid, val name: String, val owner: NamedID, val isPublic: Boolean,
                           val isEditable: Boolean, val usedLabels: List<VersionResponse>, val entries: List<EntryResponse>)
