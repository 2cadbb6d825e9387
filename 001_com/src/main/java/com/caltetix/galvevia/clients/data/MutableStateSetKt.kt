/*
 * Helpers that fill a new set through a single addAll, so revision starts at 1, even with no
 * elements.
 */
@file:JvmName("MutableStateSetKt")

package com.caltetix.galvevia.clients.data

fun <T> mutableStateSetOf(vararg elements: T): MutableStateSet<T> = mutableStateSetFrom(elements.toList())
fun <T> mutableStateSetFrom(coll: Collection<T>): MutableStateSet<T> = MutableStateSet<T>().apply { addAll(coll) }
