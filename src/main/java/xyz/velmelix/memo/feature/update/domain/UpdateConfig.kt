package xyz.velmelix.memo.feature.update.domain

/** Снимок `config.json` — сведения о доступных версиях. */
data class UpdateConfig(
    /** Доступные для платформ релизы и их границы. */
    val releases: Map<ClientPlatform, PlatformRelease>,
    /** Рубильник, если он задан. */
    val killSwitch: KillSwitch? = null,
) {
    /** Релиз для данной платформы, если такой есть. */
    fun releaseFor(platform: ClientPlatform): PlatformRelease? = releases[platform]
}
