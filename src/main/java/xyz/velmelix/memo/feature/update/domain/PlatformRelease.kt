package xyz.velmelix.memo.feature.update.domain

/** Доступный для клиента релиз и его границы — свои на каждую платформу. */
data class PlatformRelease(
    /** Новейший релиз клиента. */
    val latest: Int,
    /** Минимальный билд для синхронизации. */
    val minSync: Int,
    /** День, с которого действует [minSync]; может отсутствовать. */
    val minSyncFromDay: Long? = null,
    /** Ссылка на скачивание, если есть. */
    val url: String? = null,
)
