/*
 * Keeps named strings in a Java properties file. Each put reads the whole file and changes one
 * entry. It then writes a temporary file limited to owner read and write, and atomically moves it
 * over the target, so readers see either the old or the new file. @Synchronized orders calls
 * within this process only.
 */
package xyz.velmelix.memo.sync

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

class FileSecretStore(private val file: Path) : SecretStore {
    @Synchronized
    override fun get(name: String): String? = read().getProperty(name)

    @Synchronized
    override fun put(name: String, value: String?) {
        val properties = read()
        if (value == null) {
            properties.remove(name)
        } else {
            properties.setProperty(name, value)
        }
        Files.createDirectories(file.parent)
        // The temporary file is in the target's directory so ATOMIC_MOVE stays on one file system.
        val temporary = Files.createTempFile(file.parent, "secrets", ".tmp")
        restrict(temporary)
        Files.newOutputStream(temporary).use { properties.store(it, "Aprenzo secrets - do not share") }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun read(): Properties {
        val properties = Properties()
        if (Files.isRegularFile(file)) {
            Files.newInputStream(file).use(properties::load)
        }
        return properties
    }

    private fun restrict(path: Path) {
        // Failure is ignored, for example on file systems without POSIX permissions.
        runCatching { Files.setPosixFilePermissions(path, setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)) }
    }
}
