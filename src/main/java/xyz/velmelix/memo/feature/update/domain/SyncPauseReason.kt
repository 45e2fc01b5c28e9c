package xyz.velmelix.memo.feature.update.domain

/** Почему синхронизация стоит на паузе. */
enum class SyncPauseReason {
    /** Клиент слишком старый. */
    OLD_APP,

    /** Данные новее, чем понимает этот клиент. */
    NEWER_DATA,
}
