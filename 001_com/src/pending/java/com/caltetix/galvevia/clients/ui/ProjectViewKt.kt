@file:JvmName("ProjectViewKt")

package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM

// Draws a version's colour swatch beside its name and meta-data;
// a hollow version gets a grey square inside its swatch.
@Composable
fun QuickVersion(lbl: ProjectVM.Version, hollow: Boolean = false){
    // height(IntrinsicSize.Min) sizes the row to its content, so the swatch's fillMaxHeight
    // matches the text column instead of filling the parent.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
        modifier = Modifier.height(IntrinsicSize.Min).padding(vertical = 3.dp)
    ) {
        // fillMaxHeight with aspectRatio(1f) makes the swatch a square as tall as the text lines.
        Box(modifier = Modifier.fillMaxHeight().aspectRatio(1f).background(lbl.uiColor)){
            if(hollow)
                // The inner square is 75% of the swatch, centred, and half-transparent, so the
                // version colour shows around and through it.
                Box(
                    modifier = Modifier.fillMaxHeight(.75f).aspectRatio(1f).align(Alignment.Center).background(Color.Gray.copy(alpha = .5f))
                )
        }

        Spacer(modifier = Modifier.width(15.dp))

        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // One line with an ellipsis keeps a long name from making the row, and so the swatch,
            // taller.
            Text(text = lbl.name, overflow = TextOverflow.Ellipsis, maxLines = 1)

            // Blank or whitespace-only meta still shows a placeholder line, so every row has two
            // lines and equal height.
            if(lbl.meta.isNotBlank())
                Text(
                    text = lbl.meta,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = LocalContentColor.current.copy(alpha = .75f),
                    style = MaterialTheme.typography.bodySmall
                )
            else
                Text(
                    text = "(no meta-data for version)",
                    color = LocalContentColor.current.copy(alpha = .5f),
                    style = MaterialTheme.typography.bodySmall
                )
        }
    }
}
