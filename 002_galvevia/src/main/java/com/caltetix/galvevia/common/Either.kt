/*
 * Holds either an error or a value and chains steps that may fail. Results are built with the
 * error/value helpers; bind runs the next step only on a value and passes error data along, map
 * transforms just the value, and fold or foldSuspend collapse both cases into one result.
 */
package com.caltetix.galvevia.common

sealed class Either<out E, out V> {
    class Error<out E>(val errorData: E): Either<E, Nothing>()
    class Value<out V>(val value: V): Either<Nothing, V>()
}

fun <E> E.error(): Either<E, Nothing> = Either.Error(this)
fun <V> V.value(): Either<Nothing, V> = Either.Value(this)
/**
 * Both this and the extension error() compile to a static method taking one object, so the JVM
 * name keeps their signatures apart.
 */
@JvmName("errorOf")
fun <E> error(errorData: E): Either<E, Nothing> = Either.Error(errorData)
@JvmName("valueOf")
fun <V> value(value: V): Either<Nothing, V> = Either.Value(value)

inline infix fun <E, V, V2> Either<E, V>.bind(f: (V) -> Either<E, V2>): Either<E, V2> = when (this) {
    is Either.Error -> errorData.error()
    is Either.Value -> f(this.value)
}

inline fun <E, V, V2> Either<E, V>.map(f: (V) -> V2): Either<E, V2> = when (this) {
    is Either.Error -> errorData.error()
    is Either.Value -> f(this.value).value()
}

inline fun <E, V, R> Either<E, V>.fold(fError: (E) -> R, fValue: (V) -> R): R = when (this) {
    is Either.Error -> fError(this.errorData)
    is Either.Value -> fValue(this.value)
}

suspend inline fun <E, V, R> Either<E, V>.foldSuspend(fError: suspend (E) -> R, fValue: suspend (V) -> R): R = when (this) {
    is Either.Error -> fError(this.errorData)
    is Either.Value -> fValue(this.value)
}

inline fun <E, V> Either<E, V>.isError(): Boolean = this is Either.Error
inline fun <E, V> Either<E, V>.isValue(): Boolean = this is Either.Value

inline fun <E, V> Either<E, V>.asError(): E? = if (this is Either.Error) this.errorData else null
inline fun <E, V> Either<E, V>.asValue(): V? = if (this is Either.Value) this.value else null
