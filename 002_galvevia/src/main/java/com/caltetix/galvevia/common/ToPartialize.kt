package com.caltetix.galvevia.common

/**
 * Marks a request whose every field has a nullable twin in a Partial* request (e.g.
 * [ProjectRequest] and [PartialProjectRequest]), used for updates.
 */
@Target(AnnotationTarget.CLASS)
annotation class ToPartialize
