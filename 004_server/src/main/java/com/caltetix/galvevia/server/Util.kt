/*
 * Builds instants a number of minutes or days from now in the system time zone, and adds two small
 * helpers for tuples and lists.
 */
package com.caltetix.galvevia.server

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

val systemTZ = TimeZone.currentSystemDefault()
fun nowPlusMinutes(min: Int): Instant = nowPlus(min, DateTimeUnit.MINUTE)
fun nowPlusDays(days: Int): Instant = nowPlus(days, DateTimeUnit.DAY)
/**
 * Adding through the time zone makes a DAY a calendar day, so it can be 23 or 25 hours across a
 * daylight-saving change.
 */
fun nowPlus(time: Int, unit: DateTimeUnit): Instant = Clock.System.now().plus(time, unit, systemTZ)

/**
 * Example: (1 to "a") app true gives Triple(1, "a", true).
 */
infix fun <T1, T2, T3> Pair<T1, T2>.app(t3: T3): Triple<T1, T2, T3> = Triple(first, second, t3)

fun <T> List<T>.immutable(): List<T> = this
