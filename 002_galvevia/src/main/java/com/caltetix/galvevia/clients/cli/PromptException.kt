/*
 * Signals a missing input named by what, hinting at batch mode.
 */
package com.caltetix.galvevia.clients.cli

class PromptException(val what: String) : Exception("Missing $what (perhaps you forgot to disable batch-mode?)")
