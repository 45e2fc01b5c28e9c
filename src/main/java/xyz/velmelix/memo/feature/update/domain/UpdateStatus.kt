/*
 * Models the launch gate's outcomes as a sealed set, so callers can match on every case, and picks
 * one with a pure function that returns at the first rule that fires. The platform release url
 * rides along on every result except UpToDate, and is null when the config or release is absent.
 */
package xyz.velmelix.memo.feature.update.domain

/**
 * 启动门的决策。
 */
sealed interface UpdateStatus {
    /** 已是最新，或尚未获取到配置。 */
    data object UpToDate : UpdateStatus

    /** 有更新。 */
    data class Available(val latest: Int, val url: String?) : UpdateStatus

    /** 注意：同步将在 [fromDay] 暂停；请及早更新。 */
    data class SyncWillPause(val fromDay: Long, val url: String?) : UpdateStatus

    /** 同步已暂停，原因见 [reason]。 */
    data class SyncPaused(val reason: SyncPauseReason, val url: String?) : UpdateStatus

    /** 终止开关：本构建版本已被停用。 */
    data class Stopped(val message: String?, val url: String?) : UpdateStatus
}

/**
 * 纯函数：将获取到的配置 + 构建版本 + 今天（+ 可选模拟）解析为一个决策。
 *
 *  - 模拟：SOFT=>更新可用，HARD=>同步已暂停。
 *  - 终止开关最优先：若作用于本构建版本，其他情况一概不顾。
 *  - 同步已在本地暂停（[pausedBySync]）。
 *  - 无对应平台的发布信息：最新。
 *  - 旧客户端（构建版本 < minSync）：倒数窗口内则 [SyncWillPause]，否则 [SyncPaused]。
 *  - 有新版本：[Available]。
 *  - 否则最新。
 */
fun decideUpdate(
    config: UpdateConfig?,
    platform: ClientPlatform,
    build: Int,
    today: Long,
    pausedBySync: SyncPauseReason? = null,
    simulation: UpdateSimulation = UpdateSimulation.NONE,
): UpdateStatus {
    val release = config?.releaseFor(platform)
    val url = release?.url

    when (simulation) {
        // SOFT reports build + 1, so the faked Available always shows a number above the running
        // build.
        UpdateSimulation.SOFT -> return UpdateStatus.Available(latest = build + 1, url = url)
        UpdateSimulation.HARD -> return UpdateStatus.SyncPaused(SyncPauseReason.OLD_APP, url)
        UpdateSimulation.NONE -> Unit
    }

    // The kill switch is checked before pausedBySync and the release checks, so a matching kill
    // switch hides every other state; whether it matches is decided by applies.
    config?.killSwitch?.takeIf { it.applies(platform, build) }?.let { kill ->
        return UpdateStatus.Stopped(message = kill.message, url = url)
    }

    pausedBySync?.let { return UpdateStatus.SyncPaused(it, url) }

    if (release == null) return UpdateStatus.UpToDate

    if (build < release.minSync) {
        val from = release.minSyncFromDay
        // Example: with minSyncFromDay 19000, today 18990 gives SyncWillPause, while today 19000
        // or no start day gives SyncPaused with OLD_APP.
        return if (from != null && today < from) {
            UpdateStatus.SyncWillPause(fromDay = from, url = url)
        } else {
            UpdateStatus.SyncPaused(SyncPauseReason.OLD_APP, url)
        }
    }

    // A build equal to or above latest counts as UpToDate.
    return if (release.latest > build) {
        UpdateStatus.Available(latest = release.latest, url = url)
    } else {
        UpdateStatus.UpToDate
    }
}
