/*
 * Logs out on the server, either everywhere or for the current refresh token, then always resets
 * the view model and notifies auth.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun logoutBody(
    vm: HomeVM,
    everywhere: Boolean,
) {
    if (everywhere) {
        when (val res = vm._repo.logoutEverywhere()) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> res.value
        }
    } else {
        val token = vm._auth.refresh.value
        if (token != null) {
            vm._repo.logout(token)
        } else {
            // A missing token skips the server call but still falls through to the local reset.
            LogoutNoRefreshToken(vm)()
        }
    }
    vm.reset()
    vm._auth.onLogout()
}
