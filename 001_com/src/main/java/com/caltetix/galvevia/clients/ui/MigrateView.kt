/*
 * Lets the user regroup the server's old projects into new multi-benchmark projects by drag and
 * drop, then sends a one-time migration request. Two remembered states carry the work: the old
 * projects not yet assigned, and a list of new-project triples of name, public flag and the old
 * projects folded into them. Drops and deletes move old projects between these two lists. Drags
 * carry plain strings, "old::<id>" from the right column and "new::<index>" from a new-project
 * card, which the drop targets split and look up. The migrate button stays disabled until the
 * unassigned list is empty, and a small dialog collects the name and visibility of each empty new
 * project the user adds.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.Migrate0To1Request
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/**
 * The remembered states are seeded from input.projects on first composition only, so a later input
 * with other projects is not picked up while this view stays in the composition.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun Migrate0To1View(vm: HomeVM, input: HomeResponse.NeededMigration.Migrate0To1) {
    var isAdding by remember { mutableStateOf(false) }
    // Old projects still waiting for a new home; each change assigns a new list to value instead
    // of mutating one, which is what makes Compose recompose both columns and re-check the migrate
    // button.
    val projectsToDo = remember { mutableStateOf(input.projects) }
    // Each triple is a new project's name, whether it is public, and the old projects that become
    // its benchmarks; a card's drag payload is its index here, so removing an entry shifts the
    // indices of the cards after it.
    val remapped = remember { mutableStateOf(listOf<Triple<String, Boolean, List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>>()) }

    Surface(Modifier.fillMaxSize(.85f), shape=MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 10.dp) {
        Column(Modifier.padding(15.dp)) {
            Text("Data Migration", style = MaterialTheme.typography.headlineMedium)
            Text("The server you connected to has been updated, requiring some decisions from you.")
            Text("This new version allows you to organise different benchmarks together in one project. That way, they will share installed versions.")
            Text("Please create the new projects you would like to use, and drag the existing projects onto them as benchmarks. You can also drag a benchmark onto an empty space to have it become a top-level project containing a benchmark with the same name.")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.weight(1f)) {
                // Flipped only by the panel target's onStarted and onEnded, so every drop area
                // shares one border state for the length of a drag, not just while hovered.
                var showTargets by remember { mutableStateOf(false) }
                // One target for the whole panel and the catch-all card, remembered so its
                // identity stays stable; it reads both state holders at drop time, so it works on
                // the current lists rather than those at creation.
                val globalTarget = remember {
                    object: DragAndDropTarget {
                        override fun onEnded(event: DragAndDropEvent) {
                            showTargets = false
                        }

                        override fun onStarted(event: DragAndDropEvent) {
                            showTargets = true
                        }

                        override fun onDrop(event: DragAndDropEvent): Boolean {
                            val transferable = event.awtTransferable
                            val isString = transferable.isDataFlavorSupported(DataFlavor.stringFlavor)
                            // Payloads here are made with StringSelection, so anything without a
                            // string flavour is refused.
                            if(!isString) return false

                            val text = transferable.getTransferData(DataFlavor.stringFlavor) as String
                            // A payload splits into a kind and a value: "old::7" gives ["old",
                            // "7"], while a string with no separator or with two of them gives
                            // another count and the drop is refused.
                            val parts = text.split("::")
                            if(parts.size != 2) return false

                            if(parts[0] == "old") { // move old to new
                                // Looks the project up by id among the unassigned ones; if it was
                                // already moved the lookup misses and the drop is refused, so one
                                // project is not added twice.
                                val old = projectsToDo.value.firstOrNull { it.id.toString() == parts[1] } ?: return false
                                projectsToDo.value -= old
                                // Example: old project "Foo" with id 7 becomes the entry ("Foo",
                                // true, [Foo]), a public project holding one benchmark of the same
                                // name; app joins the pair and the list into the triple.
                                remapped.value += (old.name to true) app listOf(old)
                            } else { // put all of old back in projectsToDo
                                // Any kind other than "old" is read as a card index: for "new::2"
                                // the third entry is removed and its old projects are appended to
                                // the unassigned list, while a non-number or out-of-range index is
                                // refused.
                                val new = parts[1].toIntOrNull()?.let { remapped.value.getOrNull(it) } ?: return false
                                projectsToDo.value += new.third
                                remapped.value -= new
                            }

                            return true
                        }
                    }
                }

                // highlight the drop area while a drag is in progress
                val startMod = if(showTargets)
                    // This modifier is also the base of each new-project card and the catch-all
                    // card, so they are outlined together with the panel during a drag.
                    Modifier.border(BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface))
                else
                    Modifier

                // The whole left panel accepts drops, which is what lets the first old project be
                // dropped while the grid is still empty and no catch-all card exists.
                Surface(startMod.weight(.66f).fillMaxHeight().dragAndDropTarget(
                    shouldStartDragAndDrop = { true },
                    target = globalTarget
                ), shape = MaterialTheme.shapes.large, tonalElevation = 10.dp) {
                    Column(Modifier.padding(10.dp)) {
                        Text("New projects", style = MaterialTheme.typography.headlineSmall)
                        // Adaptive cells fit as many columns of at least 350 dp as the panel width
                        // allows.
                        LazyVerticalGrid(GridCells.Adaptive(350.dp), Modifier.weight(1f)) {
                            itemsIndexed(remapped.value) { idx, entry ->
                                val (name, isPublic, old) = entry
                                // Keyed on the entry, so a card that now stands for another
                                // project is drawn anew and not from the drag source's cached
                                // picture of the one before.
                                key(entry) {
                                    // An old project dropped on the card leaves the unassigned
                                    // list and is folded into this new project as one more
                                    // benchmark. Any other payload is handled as on the panel.
                                    // Remembered, so the target stays the same while a drag
                                    // recomposes the card.
                                    val cardTarget = remember(idx) {
                                        object: DragAndDropTarget {
                                            override fun onDrop(event: DragAndDropEvent): Boolean {
                                                val transferable = event.awtTransferable
                                                val parts = if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
                                                    (transferable.getTransferData(DataFlavor.stringFlavor) as String).split("::")
                                                else listOf()
                                                // Since the panel target treats every non-"old" kind
                                                // as an index, a new-project card dropped here, even
                                                // onto itself, dissolves that card's project back
                                                // into the unassigned list.
                                                if(parts.size != 2 || parts[0] != "old") return globalTarget.onDrop(event)

                                                val dropped = projectsToDo.value.firstOrNull { it.id.toString() == parts[1] } ?: return false
                                                projectsToDo.value -= dropped
                                                // Replaces the entry at its index with one that
                                                // keeps name and flag and appends the dropped
                                                // project; the list is copied and reassigned so the
                                                // state change is observed.
                                                remapped.value = remapped.value.toMutableList().also { it[idx] = (name to isPublic) app (old + dropped) }
                                                return true
                                            }
                                        }
                                    }
                                    // The card is both a drag source carrying its index and a drop
                                    // target for folding in more old projects.
                                    Surface(
                                        startMod.padding(5.dp).dragAndDropSource { _ ->
                                            DragAndDropTransferData(
                                                DragAndDropTransferable(StringSelection("new::$idx")),
                                                supportedActions = listOf(DragAndDropTransferAction.Move)
                                            )
                                        }.dragAndDropTarget(
                                            shouldStartDragAndDrop = { true },
                                            target = cardTarget
                                        ),
                                        shape = MaterialTheme.shapes.medium,
                                        tonalElevation = 4.dp,
                                        shadowElevation = 1.dp,
                                        color = MaterialTheme.colorScheme.tertiaryContainer
                                    ) {
                                        Column(Modifier.padding(10.dp)) {
                                            Row {
                                                Text(name, style = MaterialTheme.typography.headlineMedium)
                                                Spacer(Modifier.width(6.dp))
                                                // Public new projects show the Public icon, private
                                                // ones the Person icon.
                                                Icon(if (isPublic) Icons.Default.Public else Icons.Default.Person, null, Modifier.align(Alignment.CenterVertically))
                                                Box(Modifier.weight(1f))
                                                // Deleting a card hands all its old projects back to
                                                // the unassigned list, so none are lost and the
                                                // migrate button turns off again if any were inside.
                                                IconButton({
                                                    projectsToDo.value += old
                                                    remapped.value -= entry
                                                }) { Icon(Icons.Default.Delete, null) }
                                            }
                                            Spacer(Modifier.height(5.dp))
                                            // Counts the old projects folded into this new
                                            // project, each becoming one benchmark.
                                            Text("Old benchmarks: ${old.size}")
                                        }
                                    }
                                }
                            }

                            // The catch-all card appears only once a new project exists; before
                            // that the panel itself is the only drop area.
                            if(remapped.value.isNotEmpty()) {
                                item {
                                    // Uses the panel's target, so an old project dropped here
                                    // becomes its own public project and a new-project card
                                    // dropped here is dissolved.
                                    Surface(
                                        startMod.padding(5.dp).dragAndDropTarget(
                                            shouldStartDragAndDrop = { true },
                                            target = globalTarget
                                        ),
                                        shape = MaterialTheme.shapes.medium,
                                        tonalElevation = 4.dp,
                                        shadowElevation = 1.dp,
                                        color = MaterialTheme.colorScheme.tertiaryContainer
                                    ) {
                                        Column(Modifier.padding(10.dp)) {
                                            Text("Drop a benchmark here to have it be created as a separate project.")
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row {
                            Box(Modifier.weight(1f))
                            // Only opens the dialog; the entry is added by the dialog's create
                            // callback below.
                            IconButton({ isAdding = true }) { Icon(Icons.Default.Add, null) }
                        }
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The right third lists the unassigned old projects; it has no drop target, so
                // dragging a card back onto it does nothing.
                Surface(Modifier.weight(.33f).fillMaxHeight(), shape = MaterialTheme.shapes.large, tonalElevation = 10.dp) {
                    LazyColumn(Modifier.padding(10.dp).fillMaxHeight()) {
                        // Keeps the title pinned while the list scrolls; this is the call that
                        // needs the foundation opt-in.
                        stickyHeader {
                            Text("Old projects", style = MaterialTheme.typography.headlineSmall)
                        }

                        // Each old project carries its id as its drag payload, "old::<id>".
                        // Keyed on the id, so each card keeps drawing its own project.
                        items(projectsToDo.value, key = { it.id }) { proj ->
                            Surface(
                                Modifier.padding(5.dp).dragAndDropSource { _ ->
                                    DragAndDropTransferData(
                                        DragAndDropTransferable(StringSelection("old::${proj.id}")),
                                        supportedActions = listOf(DragAndDropTransferAction.Move)
                                    )
                                },
                                shape = MaterialTheme.shapes.medium,
                                tonalElevation = 4.dp,
                                shadowElevation = 1.dp
                            ) {
                               Column(Modifier.padding(10.dp)) {
                                   Row {
                                       Text(proj.name, style = MaterialTheme.typography.headlineSmall)
                                   }
                                   Spacer(Modifier.height(5.dp))
                                   // Shows how many versions the old project has, while
                                   // new-project cards only count the old projects they hold.
                                   Text("Versions: ${proj.versions.size}")
                               }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row {
                Box(Modifier.weight(1f))
                // Remembered per view model; the lambda reads remapped.value when clicked, not
                // when built, so it sends the final grouping though it is not rebuilt as the list
                // changes.
                val cb = remember(vm) { {
                    // Each triple becomes a request item with the same name and flag and only the
                    // ids of its old projects, in the order they were added.
                    vm.migrate(remapped.value.map { (name, isPublic, old) -> Migrate0To1Request.MigrateProject(name, isPublic, old.map { it.id }) })
                } }
                // Enabled only when no old project is left unassigned; new projects with no old
                // projects still count and are sent with an empty id list.
                Button(cb, enabled = projectsToDo.value.isEmpty()) {
                    Text("Migrate!")
                }
            }
        }
    }


    if(isAdding) {
        // Cancel just closes; Create appends an entry with no old projects yet and closes, so its
        // card appears at the end of the grid.
        AddProjectDialog(
            { isAdding = false },
            { name, isPublic -> remapped.value += (name to isPublic) app listOf(); isAdding = false }
        )
    }
}

@Composable
fun AddProjectDialog(onCancel: () -> Unit, onAdd: (String, Boolean) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        // The fields' state lives inside the dialog content, which leaves the composition when the
        // dialog closes, so each opening starts blank and private.
        var name by remember { mutableStateOf("") }
        var isPublic by remember { mutableStateOf(false) }
        Surface(Modifier.padding(15.dp).widthIn(min=400.dp), shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
                Text("Create new project", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(),
                    label = { Text("Name of project") })
                Spacer(Modifier.height(10.dp))
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // itemShape(index, count) gives the first of two segments its rounded start
                    // and the second its rounded end.
                    SegmentedButton(!isPublic,{ isPublic = false }, shape = SegmentedButtonDefaults.itemShape(0,2),
                        icon = { Icon(Icons.Default.Person, null) }, label = { Text("Private") })
                    SegmentedButton(isPublic,{ isPublic = true }, shape = SegmentedButtonDefaults.itemShape(1,2),
                        icon = { Icon(Icons.Default.Public, null) }, label = { Text("Public") })
                }
                Spacer(Modifier.height(10.dp))
                // The name is trimmed for both the check and the callback, so "  Foo " creates
                // "Foo" and a name of only spaces keeps Create disabled.
                CancelConfirmXRow(onCancel, { onAdd(name.trim(), isPublic) }, "Create", enabled = !name.trim().isBlank())
            }
        }
    }
}
