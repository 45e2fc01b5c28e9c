/*
 * Turns update JSON text into an UpdateConfig: one PlatformRelease per known platform block that
 * carries an integer latest, plus an optional kill switch. The private int and string helpers
 * accept only primitives of the fitting kind, so a wrongly typed field counts as absent instead of
 * failing the whole parse.
 */
package xyz.velmelix.memo.feature.update.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import xyz.velmelix.memo.feature.update.domain.ClientPlatform
import xyz.velmelix.memo.feature.update.domain.KillSwitch
import xyz.velmelix.memo.feature.update.domain.PlatformRelease
import xyz.velmelix.memo.feature.update.domain.UpdateConfig
import xyz.velmelix.memo.feature.update.domain.epochDayOf

/**
 * Разбор config.json. Незнакомые поля игнорируются, а отсутствующие
 * платформенные блоки не считаются ошибкой — блок без `latest` пропускается.
 *
 * Возвращает null на битый JSON или когда нет ни одного платформенного блока.
 */
internal fun parseUpdateConfig(text: String): UpdateConfig? {
    // Invalid JSON and a root that is not an object both end in null through runCatching.
    val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null

    val releases = ClientPlatform.entries.mapNotNull { platform ->
        val block = root[platform.id] as? JsonObject ?: return@mapNotNull null
        val latest = block.int("latest") ?: return@mapNotNull null

        // A missing minSync becomes 0, and the store link wins over the download link when both
        // exist.
        platform to PlatformRelease(
            latest,
            block.int("minSync") ?: 0,
            block.string("minSyncFrom")?.let(::epochDayOf),
            block.string("store") ?: block.string("download"),
        )
    }.toMap()

    // Конфиг без единого платформенного блока бесполезен — это не «нет
    // обновления», а сломанный файл.
    if (releases.isEmpty()) return null

    // Without this block the kill switch is null; inside it belowBuild and message may each be
    // null.
    val kill = (root["killSwitch"] as? JsonObject)?.let { block ->
        KillSwitch(
            block.int("belowBuild"),
            (block["platforms"] as? JsonArray)
                .orEmpty()
                .mapNotNull { element ->
                    val id = (element as? JsonPrimitive)?.contentOrNull
                    // Unknown ids and non-primitive entries are dropped instead of failing, and
                    // toSet removes duplicates.
                    ClientPlatform.entries.firstOrNull { it.id == id }
                }
                .toSet(),
            block.string("message"),
        )
    }

    return UpdateConfig(releases, kill)
}

/**
 * Missing keys and nested objects or arrays give null.
 */
private fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.intOrNull

// Нестроковые значения (true/123) дают null, а не их текст.
private fun JsonObject.string(key: String): String? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    return if (primitive.isString) primitive.contentOrNull else null
}
