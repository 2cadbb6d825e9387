/*
 * Desktop versions of the platform hooks: storage, HTTP client, clipboard, number formatting,
 * server picker, drag and drop, and file saving. Drag and drop share one format: drag puts the
 * value's JSON text on a string selection, and drop reads the string flavor back and decodes it
 * with the same serializer. Save failures are reported through SnackProvider, which GalveVia
 * constructs at startup.
 */
package com.caltetix.galvevia.clients

import androidx.compose.runtime.Composable
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.platform.ClipEntry
import com.caltetix.galvevia.clients.ui.DefaultServerSelect
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.exceptions.FileKitException
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.writeString
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.Dispatcher
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

fun persistentStore(): IStore = JVMStore

/**
 * The desktop build uses the OkHttp engine, configured by the caller's builder. The open event
 * streams (home, admin, project, monitor) each hold a request to the one server, so OkHttp's
 * default of five requests per host would leave later calls waiting.
 */
fun platformClient(builder: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(OkHttp) {
    engine { config { dispatcher(Dispatcher().apply { maxRequestsPerHost = 64 }) } }
    builder()
}

suspend fun String.toClipEntry(): ClipEntry = ClipEntry(StringSelection(this))

/**
 * Formats to three decimals, then keeps at most five characters: 3.14159 gives "3.142", 12.5 gives
 * "12.500" cut to "12.50", and 1234.5 gives "1234.". String.format uses the default locale, so the
 * decimal mark may be a comma.
 */
fun format(f: Float): String = String.format("%.03f", f).let { it.substring(0, minOf(it.length, 5)) }

@Composable
fun ServerSelect(server: String, onUpdate: (String) -> Unit) {
    DefaultServerSelect(server = server, onUpdate = onUpdate)
}

fun <T> drag(data: T, serializer: KSerializer<T>): DragAndDropTransferData {
    return DragAndDropTransferData(
        transferable = DragAndDropTransferable(StringSelection(Json.encodeToString(serializer, data))),
        supportedActions = listOf(DragAndDropTransferAction.Move),
    )
}

fun <T> drop(event: DragAndDropEvent, serializer: KSerializer<T>): T? {
    if (event.awtTransferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        val text = event.awtTransferable.getTransferData(DataFlavor.stringFlavor) as String
        // Text that is not valid JSON for the serializer throws here instead of returning null;
        // null comes only when no string flavor is offered.
        return Json.decodeFromString(serializer, text)
    } else {
        return null
    }
}


suspend fun onDownload(contents: String, nameHint: String, extension: String) {
    try {
        // A null from the saver (no file chosen) ends the call without writing.
        val file = FileKit.openFileSaver(suggestedName = nameHint, extension = extension) ?: return
        file.writeString(contents)
    } catch (e: FileKitException) {
        SnackProvider.get().send("Failed to save CSV: ${e.message}")
    }
}
