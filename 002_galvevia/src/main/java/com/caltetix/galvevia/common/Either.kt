package com.caltetix.galvevia.common

fun <E> E.error(): Either<E,Nothing> = Either.Error(this)
fun <V> V.value(): Either<Nothing,V> = Either.Value(this)

/**
 * Errors are rewrapped rather than cast so the value type can change; f runs only on a value.
 */
inline fun <E,V,V2> Either<out E,out V>.bind(f: (V) -> Either<E,V2>): Either<E,V2> = when(this) {
    is Either.Error -> this.errorData.error()
    is Either.Value -> f(this.value)
}

inline fun <E,V,V2> Either<out E,out V>.map(f: (V) -> V2): Either<E, V2> = when(this) {
    is Either.Error -> this.errorData.error()
    is Either.Value -> f(this.value).value()
}
inline fun <E,V,R> Either<out E,out V>.fold(fError: (E) -> R, fValue: (V) -> R): R = when(this) {
    is Either.Error -> fError(this.errorData)
    is Either.Value -> fValue(this.value)
}
/**
 * Like fold, but both branches may suspend.
 */
suspend inline fun <E,V,R> Either<out E,out V>.foldSuspend(fError: suspend (E) -> R, fValue: suspend (V) -> R): R = when(this) {
    is Either.Error -> fError(this.errorData)
    is Either.Value -> fValue(this.value)
}

inline val <E,V> Either<out E,out V>.isError: Boolean get() = this is Either.Error<out E,out V>
inline val <E,V> Either<out E,out V>.isValue: Boolean get() = this is Either.Value<out E,out V>
/**
 * Null both for a value and for an error holding null; use isError when E is nullable.
 */
inline fun <E,V> Either<out E,out V>.asError(): E? = (this as? Either.Error<out E,out V>)?.errorData
inline fun <E,V> Either<out E,out V>.asValue(): V? = (this as? Either.Value<out E,out V>)?.value
