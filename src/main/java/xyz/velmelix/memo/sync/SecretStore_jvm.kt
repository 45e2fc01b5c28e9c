/*
 * Stores JVM secrets in secrets.properties inside the desktop data directory.
 */
package xyz.velmelix.memo.sync

import xyz.velmelix.memo.training.defaultDesktopDataDir

fun platformSecretStore(): SecretStore? =
  FileSecretStore(defaultDesktopDataDir().resolve("secrets.properties"))
