package xyz.velmelix.memo.feature.update.domain

/** Платформа текущей сборки: на JVM это desktop. */
fun currentClientPlatform(): ClientPlatform = ClientPlatform.DESKTOP
