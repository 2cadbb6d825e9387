/*
 * Provides two private composables for the signed-in screen: one draws the authenticated body on a
 * theme-coloured Surface inset by the caller's padding, the other lays out a three-choice logout
 * confirmation that reports only through its callbacks.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.HomeVM

@Composable
private fun AuthenticatedRootContent(currentProjectState: MutableState<Project?>, vm: HomeVM, contentPadding: PaddingValues) {
    // Padding sits on the Surface's modifier, so the surface colour fills only the inset area.
    Surface(modifier = Modifier.padding(contentPadding), color = MaterialTheme.colorScheme.surface) {
        AuthenticatedRootBody(currentProjectState, vm)
    }
}

@Composable
private fun ConfirmLogoutDialogContent(onCancel: () -> Unit, onLogout: (Boolean) -> Unit) {
    // Width is at least 800 dp, and IntrinsicSize.Max widens it to the widest child.
    Column(modifier =Modifier.padding(8.dp).widthIn(min = 800.dp).width(IntrinsicSize.Max)) {
        Text("Confirm logout", modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(10.dp))
        Text("Are you sure you want to log out?")

        Spacer(modifier = Modifier.height(10.dp))

        Row {
            // Weights of 0.33f split the row width left after the two 5 dp spacers equally among
            // the three buttons.
            Button(onClick = onCancel, modifier = Modifier.weight(0.33f)) { Text("Cancel") }
            Spacer(modifier = Modifier.width(5.dp))
            // onLogout runs before onCancel, so the choice reaches the caller before dismissal;
            // this button passes true, the plain Log out button false.
            Button(onClick = { onLogout(true); onCancel() }, modifier = Modifier.weight(0.33f)) { Text("Clear & Log out") }
            Spacer(modifier = Modifier.width(5.dp))
            Button(onClick = { onLogout(false); onCancel() }, modifier = Modifier.weight(0.33f)) { Text("Log out") }
        }
    }
}
