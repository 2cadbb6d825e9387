/*
 * Creates a version through the repository on Dispatchers.Default; a failure sends its message to
 * the snackbar, and a success may add the returned version to vm._labels.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.ui.graphics.Color

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateVersionTask(private val vm: ProjectVM, private val name: String, private val color: Color, private val meta: String) {
    suspend fun run()
    = withContext(Dispatchers.Default) {
        when (val res = vm._repo.newVersion(name, color, meta)) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> {
                // The local labels change only while no event stream (vm._job) runs. They are keyed by the
                // server-assigned id.
                if (vm._job?.isActive != true)
                    // The new entry is built from the fields the repository returned, not from the
                    // constructor arguments, and it overwrites any entry already stored under that
                    // id.
                    vm._labels.value += res.value.id to ProjectVM.Version(
                        res.value.id,
                        res.value.name,
                        res.value.color,
                        res.value.meta
                    )
            }
        }
    }
}
