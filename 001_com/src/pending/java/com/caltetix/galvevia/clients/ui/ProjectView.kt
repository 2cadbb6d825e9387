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

@OptIn(ExperimentalUuidApi::class, ExperimentalSerializationApi::class, ExperimentalLayoutApi::class)
val json = Json { explicitNulls = false }

@OptIn(ExperimentalUuidApi::class, ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
@Composable
fun ProjectView(id: Uuid, forceBack: () -> Unit) {
    // One view model per project, keyed by the project id
    val vm = viewModel<ProjectVM>(key = id.toString()) {
        ProjectVM(id, forceBack)
    }

    // Back presses go to the view model instead of the default navigation.
    BackHandler { vm.back() }

    val name by vm.name
    val owner by vm.owner
    val public by vm.public
    val editable by vm.editable
    val versions by vm.versions
    val benchmarks by vm.benchmarks
    val currentBenchmark by vm.currentBenchmark
    val monitor by vm.monitorMessages
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var addingBenchmark by remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(15.dp)) {
        Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
            Text("Project ${name ?: "Unnamed Project"}", style = MaterialTheme.typography.headlineMedium)
            if(editable) {
                Spacer(Modifier.width(25.dp))
                IconButton(onClick = { editing = true }) { Icon(Icons.Outlined.Edit, "Edit project") }
                IconButton(onClick = { deleting = true }) { Icon(Icons.Outlined.Delete, "Delete project") }
                IconButton(onClick = { vm.openMonitor() }) {
                    Icon(painterResource(Res.drawable.rounded_body_system_24), "Monitor messages")
                }
                IconButton(onClick = { vm.triggerCsvDownload() }) {
                    Icon(painterResource(Res.drawable.table_export_24px), "Download CSV")
                }
            }
        }

        // The local copy lets the null check smart-cast, which the delegated property does not
        // allow.
        val owner = owner
        if(owner != null) {
            Text("${if (public) "Public" else "Private"} project by user $owner")
        }
        Spacer(Modifier.height(15.dp))

        // getOrNull turns an index outside the list, including any index into an empty list, into
        // the add-benchmark prompt instead of an exception.
        val bench = benchmarks.getOrNull(currentBenchmark)
        if(bench == null) {
            Surface(
                modifier = Modifier.padding(15.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                Button(
                    onClick = { addingBenchmark = true },
                    contentPadding = PaddingValues(horizontal = 25.dp, vertical = 15.dp),
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add benchmark")
                    Spacer(Modifier.width(10.dp))
                    Text("Add new benchmark to edit")
                }
            }
        } else {
            ProjectPanel(
                vm = vm,
                isEditable = editable,
                versions = versions,
                benchmarks = benchmarks,
                currentBenchmark = currentBenchmark,
                currentBench = bench,
                addBenchmark = { addingBenchmark = true }
            )
        }
    }

    if(editing) {
        ProjectEditDialog(
            curName = name ?: "Unnamed Project",
            curPublic = public,
            onClose = { editing = false },
            onFinish = {n, p -> vm.edit(n, p) }
        )
    }

    if(deleting) {
        ConfirmDeleteProjectDialog(
            projectName = name ?: "Unnamed Project",
            onDismiss = { deleting = false },
            onConfirm = { vm.delete() }
        )
    }

    if(addingBenchmark) {
        AddBenchmarkDialog(
            onClose = { addingBenchmark = false },
            onFinish = { name ->
                vm.addBenchmark(name) { addingBenchmark = false }
            }
        )
    }

    // The monitor dialog is shown whenever monitorMessages holds a value.
    monitor?.let {
        MonitorDialog(
            projectName = name ?: "Unnamed Project",
            logData = it,
            onClose = vm::closeMonitor,
            clear = vm::clearMonitor,
        )
    }
}

@Serializable
sealed class DisplayableData {
    abstract val key: Uuid
}

@Serializable
data class DisplayableDataPoint(
    val point: Point,
    override val key: Uuid = Uuid.random()
) : DisplayableData()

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
val DisplayPoint.id get() = second
