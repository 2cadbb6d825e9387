package com.caltetix.galvevia.clients.cli

/** The entry point of the galvevia-cli jar. */
fun main(args: Array<String>) = CLI.main(args)
