/*
 * Sends a partial update of one version to the repository on Dispatchers.Default and, on success
 * while vm._job is not active, merges the changes into the local label entry.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.ui.graphics.Color

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.hexString
import com.caltetix.galvevia.common.Either

import kotlin.uuid.Uuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateVersionTask(private val vm: ProjectVM, private val id: Uuid, private val name: String?, private val color: Color?, private val meta: String?){
    suspend fun run () = withContext(Dispatchers.Default){
        // An id with no local entry returns before any repository call, because the merge below
        // needs the old entry.
        val old = vm._labels.value[id] ?: return@withContext
        when (val res = vm._repo.updateVersion(id, name, color, meta)) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> {
                if (vm._job?.isActive != true)
                    // A null argument keeps the old field, while a new color sets both colorStr
                    // through hexString() and uiColor.
                    vm._labels.value += id to ProjectVM.Version(
                        id,
                        name ?: old.name,
                        color?.hexString() ?: old.colorStr,
                        meta ?: old.meta,
                        color ?: old.uiColor
                    )
            }
        }
    }
}
