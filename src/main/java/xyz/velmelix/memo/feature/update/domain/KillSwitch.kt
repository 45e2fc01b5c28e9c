package xyz.velmelix.memo.feature.update.domain

/** Рубильник из `config.json`: глушит клиентов указанных платформ ниже указанного билда. */
data class KillSwitch(
    /** Ниже какого билда глушить; отсутствует = по версии не глушим. */
    val belowBuild: Int? = null,
    /** Какие платформы задеты; пусто = все. */
    val platforms: Set<ClientPlatform> = emptySet(),
    /** Сообщение для пользователя, если задано. */
    val message: String? = null,
) {
    /** Глушить ли клиента такой платформы и версии. */
    fun applies(
        platform: ClientPlatform,
        build: Int,
    ): Boolean = (platforms.isEmpty() || platform in platforms) && (belowBuild == null || build < belowBuild)
}
