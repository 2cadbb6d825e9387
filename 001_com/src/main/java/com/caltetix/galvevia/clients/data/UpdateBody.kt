package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun ProjectVM.updateBody(name: String?, isPublic: Boolean?) {
  val either = _repo.update(name, isPublic)
  when (either) {
    is Either.Error -> SnackProvider.get().send(either.errorData.msg)
    is Either.Value -> {
      // A refresh starts only while no event stream (_job) runs; otherwise nothing reloads here.
      if (_job?.isActive != true) refresh()
    }
  }
}
