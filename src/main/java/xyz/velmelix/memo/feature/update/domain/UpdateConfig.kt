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

/*
 * Converts a plain year-month-day string into days since 1970-01-01 using only integer arithmetic,
 * so the results compare directly as Long values.
 */
/**
 * 将日历日（"yyyy-MM-dd"，仅年月日，无时区/时间部分）转换为自 1970-01-01 起的纪元天数。
 * 格式不符或月/日超出范围时返回 null。
 *
 * 用于比较"今天"与配置中的 [PlatformRelease.minSyncFromDay]。纯整数运算，与时钟无关。
 */
fun epochDayOf(isoDate: String): Long? {
    val match = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").matchEntire(isoDate.trim()) ?: return null
    val (y0, m, d) = match.destructured.toList().map { it.toLong() }
    if (m !in 1..12 || d !in 1..31) return null
    // 以三月为一年之始，闰日落在年末
    val y = if (m <= 2) y0 - 1 else y0
    val era = y.floorDiv(400L)
    val yoe = y - era * 400
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // Example: 1970-01-01 gives era 4 and doe 135080, so 584388 + 135080 − 719468 = 0.
    return era * 146097 + doe - 719468
}
