/*
 * Reads an import file's whole text from a local file system path.
 */
package xyz.velmelix.memo.training

import java.nio.file.Path

import kotlin.io.path.readText

internal class DesktopImportSource : ImportSource {
    override fun read(path: String): String =
        Path.of(path).readText()
}
