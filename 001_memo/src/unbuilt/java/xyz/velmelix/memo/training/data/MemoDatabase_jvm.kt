/*
 * On the JVM, the database is opened in the default desktop data directory.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.training.defaultDesktopDataDir
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.openDesktopDatabase

fun createMemoDatabaseOrNull(): MemoDatabase? = openDesktopDatabase(defaultDesktopDataDir())
