/*
 * On the JVM, the database is opened in the default desktop data directory. A database that can't
 * be opened or migrated is logged and gives null, so MemoStorage falls back to memory.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.core.log.AppLogLevel
import xyz.velmelix.memo.core.log.platformLog
import xyz.velmelix.memo.core.log.platformLogEnabled
import xyz.velmelix.memo.training.defaultDesktopDataDir
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.openDesktopDatabase

fun createMemoDatabaseOrNull(): MemoDatabase? =
    runCatching { openDesktopDatabase(defaultDesktopDataDir()) }
        .onFailure {
            if (platformLogEnabled()) platformLog(AppLogLevel.WARN, "Aprenzo/MemoStorage", "database unavailable, keeping data in memory", it)
        }
        .getOrNull()
