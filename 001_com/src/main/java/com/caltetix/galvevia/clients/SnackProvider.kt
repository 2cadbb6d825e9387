/*
 * Holds one process-wide queue of short user-facing messages. Code that gets an Either result
 * sends its error text here through the extension helpers, and a collector reads the messages from
 * the snacks flow. construct must run once before any get or helper call, or get throws.
 */
package com.caltetix.galvevia.clients

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class SnackProvider private constructor() {
    companion object {
        private var _instance: SnackProvider? = null;
        private val _lock = ReentrantLock();

        fun construct(): SnackProvider {
            _lock.withLock {
                // A second construct throws instead of replacing the instance, so existing snacks
                // collectors keep their channel.
                if (_instance != null) throw IllegalStateException("SnackProvider already constructed.")
                _instance = SnackProvider();
                return _instance!!;
            }
        }

        fun get(): SnackProvider {
            if (_instance == null) throw IllegalStateException("SnackProvider not constructed.")
            return _instance!!;
        }

        inline fun<T> Either<ErrorResponse, T>.snackOnError() {
            when (this) {
                is Either.Error -> get().send(this.errorData.msg)
                is Either.Value -> {  }
            }
        }

        inline fun<T> Either<ErrorResponse, T>.snackOr(process: (T) -> Unit) {
            when (this) {
                is Either.Error -> get().send(this.errorData.msg)
                is Either.Value -> process(this.value)
            }
        }

        suspend inline fun<T> Either<ErrorResponse, T>.snackOrSuspend(process: suspend (T) -> Unit) {
            when (this) {
                is Either.Error -> get().send(this.errorData.msg)
                is Either.Value -> process(this.value)
            }
        }

        suspend inline fun<T> Either<ErrorResponse, T>.snackMaybeSuspend(): T? {
            return when (this) {
                is Either.Error -> {
                    get().send(this.errorData.msg)
                    // This return exits the whole function, so an error always gives null to the
                    // caller.
                    return null
                }
                is Either.Value -> this.value
            }
        }
    }

    /**
     * The buffer drops its oldest entry on overflow, so trySend never fails for lack of space, and
     * a burst beyond the buffer keeps only the newest messages.
     */
    private val _snacks = Channel<String>(
        capacity = Channel.BUFFERED,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * receiveAsFlow hands each message to only one collector, even when several collect.
     */
    val snacks = _snacks.receiveAsFlow();

    fun send(snack: String) {
        // Coroutine cancellation messages are shown as a generic notice
        if(snack.startsWith("!!CORO CANCELLATION!!")) _snacks.trySend("Request was cancelled")
        else _snacks.trySend(snack)
    }
}
