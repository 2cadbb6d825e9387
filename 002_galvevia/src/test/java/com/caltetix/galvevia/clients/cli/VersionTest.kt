/*
 * Runs the CLI's version command in-process with stdout captured, and checks the printed line.
 */
package com.caltetix.galvevia.clients.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class VersionTest {
    @Test
    fun `version prints the client's version`() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Redirected so the printing can be read. The finally block restores it even if main
        // throws.
        System.setOut(PrintStream(out, true))
        try {
            CLI.main(arrayOf("version"))
        } finally {
            System.setOut(old)
        }
        assertEquals("galvevia-cli version 1.2.1", out.toString().trim())
    }
}
