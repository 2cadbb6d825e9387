/*
 * Console helpers for the CLI: filling in missing values by prompting on stdin, running a
 * suspending request with one re-login retry when it fails while unauthenticated, and rendering
 * instants as local-time text. The prompting and retry paths both read CLI.Root.batchMode, and
 * neither ever waits on the user when it is set. tryAuthenticated blocks its calling thread
 * through runBlocking.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import java.util.Locale
import kotlin.io.readln
import kotlin.time.Instant
import kotlin.uuid.Uuid

fun <T> T.ignore() {}

fun String.toUuidOrNull(): Uuid? = Uuid.parseOrNull(this)

fun <T> maybePrompt(value: T?, what: String, isPassword: Boolean = false, converter: (String) -> T): T {
    // A supplied value skips prompting entirely, so the converter only ever sees typed input.
    if (value != null) return value
    if (CLI.Root.batchMode) throw PromptException(what)
    // Capitalises only the first character of the label, so "server url" prints as "Server url: ".
    print("${what.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }}: ")
    // Password input is read through System.console, so nothing is echoed.
    return converter(if (isPassword) System.console().readPassword().concatToString() else readln())
}

// Runs the body; if it fails while not authenticated, prompts for a login and retries the body once.
inline fun <reified V> tryAuthenticated(
    noinline body: suspend () -> Either<ErrorResponse, V>
): Either<ErrorResponse, V> {
    return runBlocking {
        when (val result = body()) {
            is Either.Error -> {
                val errorData = result.errorData
                if (!Client.isAuthenticated()) {
                    System.err.println("Authentication failed. Please log in${ Client.server?.let { " to $it" } ?: "" } again.")
                    // Batch mode hands back the original error instead of prompting.
                    if (CLI.Root.batchMode) {
                        return@runBlocking error(errorData)
                    }

                    // After a successful login the second body() result is returned as is, with no
                    // further retry.
                    when (val lr = AuthHandlers.loginPrompt(Client.server, null, null)) {
                        is Either.Error -> error(lr.errorData)
                        is Either.Value -> body()
                    }
                } else {
                    error(errorData)
                }
            }
            is Either.Value -> value(result.value)
        }
    }
}

val systemTz = TimeZone.currentSystemDefault()
/**
 * Day and year are unpadded, while hour, minute and second use the default two-digit fields.
 */
val formatter = LocalDateTime.Format {
    day(Padding.NONE)
    char(' ')
    monthName(MonthNames.ENGLISH_ABBREVIATED)
    char(' ')
    year(Padding.NONE)
    char(' ')
    hour()
    char(':')
    minute()
    char(':')
    second()
}
/**
 * The zone is read once when systemTz is first initialised, so later zone changes are not picked
 * up.
 */
fun Instant.fmt() = toLocalDateTime(systemTz).format(formatter)
