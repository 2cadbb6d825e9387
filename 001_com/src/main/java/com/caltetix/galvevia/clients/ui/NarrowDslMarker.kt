/*
 * DSL marker that stops nested marked builder lambdas from implicitly using outer marked
 * receivers.
 */
package com.caltetix.galvevia.clients.ui

@DslMarker
annotation class NarrowDslMarker
