package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.TimeUnit
import kotlin.uuid.Uuid

@Composable
fun AddEntryDialog(
  labels: Map<Uuid, ProjectVM.Version>,
  usedInputs: Set<String>,
  usedHardware: Set<String>,
  onCancel: () -> Unit,
  onAddLbl: (String, Color, String) -> Unit,
  onAdd: (ProjectVM.Version, List<Float>, List<Float>, TimeUnit, String, String) -> Unit
) {
  // Closing by back press or an outside click runs onCancel, so it never adds an entry.
  Dialog(onDismissRequest = onCancel) {
    addEntryDialogContent(onAddLbl, onCancel, onAdd, labels, usedInputs, usedHardware)
  }
}

@Composable
fun EditVersionDialog(
  current: ProjectVM.Version,
  onCancel: () -> Unit,
  onUpdate: (Uuid, String, Color, String) -> Unit
) {
  // Dismissing likewise runs onCancel and never calls onUpdate.
  Dialog(onDismissRequest = onCancel) {
    editVersionDialogContent(current, onCancel, onUpdate)
  }
}
