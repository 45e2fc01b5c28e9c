/*
 * Builds the client header value from a platform id and a build number. For example, DESKTOP with
 * the default build 10000 gives "desktop/10000".
 */
package xyz.velmelix.memo.feature.update.domain

import xyz.velmelix.memo.AppVersion

/** Заголовок, по которому сервер различает клиенты: `<платформа>/<билд>`. */
const val CLIENT_HEADER = "Aprenzo-Client"

/**
 * Собирает значение [CLIENT_HEADER]. [platform] по умолчанию — платформа текущей
 * сборки; [build] — номер сборки клиента.
 */
fun clientHeaderValue(
    platform: ClientPlatform = currentClientPlatform(),
    build: Int = AppVersion.BUILD,
): String = "${platform.id}/$build"

/** Платформа клиента в терминах `config.json`. */
enum class ClientPlatform(val id: String) {
    ANDROID("android"),
    IOS("ios"),
    DESKTOP("desktop"),
}
