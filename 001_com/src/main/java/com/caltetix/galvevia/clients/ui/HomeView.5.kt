package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.common.HomeResponse
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Renders the home screen: creates the view model, then shows either the
// first pending migration or the home panel.
@OptIn(ExperimentalUuidApi::class)
@Composable
fun HomeView(onSelectProject: (Uuid) -> Unit) {
    val initializer: (CreationExtras) -> HomeVM = remember { { createHomeVm(it) } }
    val builder = InitializerViewModelFactoryBuilder().apply {
        addInitializer(HomeVM::class, initializer)
    }
    // The factory is only used when no HomeVM exists yet for this owner, so later recompositions
    // get the same view model back and rebuilding the builder keeps its state.
    val vm: HomeVM = viewModel(HomeVM::class, factory = builder.build())

    val todo by vm.stepsNeeded
    // Pending migrations are shown one at a time, in list order, and the home panel appears only
    // once none remain.
    val migration = todo.firstOrNull()

    if (migration != null)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when (migration) {
                is HomeResponse.NeededMigration.Migrate0To1 -> Migrate0To1View(vm, migration)
            }
        }
    else HomePanel(vm, onSelectProject)
}
