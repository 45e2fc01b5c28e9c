package xyz.velmelix.memo.sync

// 復号の失敗を包む例外。
class SyncDecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
