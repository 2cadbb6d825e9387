/*
 * Defines serializable display data for plotted points: either a single point or a named group of
 * points, each carrying a Uuid key. Points convert to this form through the data property, and
 * labelled rebuilds an entry with a new label while keeping its key. DisplayPoint pairs such an
 * entry with a second, separate Uuid.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.data.ProjectVM
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.painterResource
import galvevia.clients.compose.generated.resources.*
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@Serializable
sealed class DisplayableData {
    /**
     * Every subclass defaults its key to Uuid.random(), so two entries built from the same point
     * without an explicit key get different keys.
     */
    abstract val key: Uuid
}

@Serializable
data class DisplayableDataPoint(
    val point: Point,
    override val key: Uuid = Uuid.random()
) : DisplayableData()

/**
 * Data-class equality covers points, name and key, so two groups with equal points and names but
 * different random keys are unequal. points is a MutableList, so its contents can change in place
 * while the key stays the same.
 */
@Serializable
data class DisplayableGroup(
    val points: MutableList<Point>,
    val name: String,
    override val key: Uuid = Uuid.random()
) : DisplayableData()

/**
 * A GroupPoint becomes a group named by its label; every other point is wrapped on its own.
 */
val Point.data: DisplayableData get() = when (this) {
    is GroupPoint -> DisplayableGroup(points, name = label)
    else -> DisplayableDataPoint(this)
}

/**
 * Relabelling keeps the existing key, so the result counts as the same entry.
 */
infix fun DisplayableData.labelled(label: String) = when(this) {
    is DisplayableDataPoint -> DisplayableDataPoint(point labelled label, this.key)
    is DisplayableGroup -> DisplayableGroup(points.map { it labelled label }.toMutableList(),  label, this.key)
}

/**
 * Pairs the displayed data with a separate Uuid; type and id below read the two halves.
 */
typealias DisplayPoint = Pair<DisplayableData, Uuid>

val DisplayPoint.type get() = first
/**
 * id is the pair's own Uuid and is separate from the data's key; nothing here ties the two
 * together.
 */
val DisplayPoint.id get() = second
