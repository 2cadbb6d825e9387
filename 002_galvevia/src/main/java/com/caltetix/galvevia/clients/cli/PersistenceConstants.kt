/*
 * Holds a single service name constant for the CLI package.
 */
package com.caltetix.galvevia.clients.cli

object PersistenceConstants {
    const val SERVICE: String = "com.caltetix.galvevia.cli"
}
