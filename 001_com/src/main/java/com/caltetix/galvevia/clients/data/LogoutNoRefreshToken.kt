/*
 * Callable that posts a fixed no-refresh-token message to the view model's snack channel.
 */
package com.caltetix.galvevia.clients.data

internal class LogoutNoRefreshToken(
    private val vm: HomeVM,
) : Function0<Unit> {
    override fun invoke() {
        vm._snack.send("No refresh token.")
    }
}
