/*
 * Defines the database entry point, a Transacter exposing one query object per table group, so all
 * queries and transactions go through one instance built from a driver.
 */
package xyz.velmelix.memo.training.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import xyz.velmelix.memo.training.db.shared.newInstance
import xyz.velmelix.memo.training.db.shared.schema

interface MemoDatabase : Transacter {
    val analyticsQueries: AnalyticsQueries

    val inboxQueries: InboxQueries

    val itemProgressQueries: ItemProgressQueries

    val itemsQueries: ItemsQueries

    val reviewLogQueries: ReviewLogQueries

    val setsQueries: SetsQueries

    val settingsQueries: SettingsQueries

    val syncMetaQueries: SyncMetaQueries

    companion object {
        /**
         * Re-read on every access through the schema extension on this interface's class;
         * SqlSchema is what creates or migrates the tables on a driver.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MemoDatabase::class.schema

        /**
         * Lets callers write MemoDatabase(driver), passing the driver straight to newInstance.
         */
        operator fun invoke(driver: SqlDriver): MemoDatabase = MemoDatabase::class.newInstance(
            driver,
        )

        /**
         * Fixed list of eight table names, not derived from Schema, so a new table must be added
         * here by hand.
         */
        fun allTableNames(): List<String> = listOf(
            "AnalyticsEventEntity",
            "InboxEntity",
            "ItemEntity",
            "ItemProgressEntity",
            "ReviewLogEntity",
            "SetEntity",
            "SettingEntity",
            "SyncMetaEntity",
        )
    }
}
