/*
 * Checks that UpdateModel reads the last update config cached in the settings store when it is
 * built. A kill switch that covers the desktop build stops the app without any network access. A
 * refresh that fails keeps the cached config in force.
 */
package xyz.velmelix.memo.feature.update.presentation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import xyz.velmelix.memo.core.settings.InMemorySettingsStore
import xyz.velmelix.memo.feature.update.data.UpdateConfigRepository
import xyz.velmelix.memo.feature.update.domain.UpdateStatus

class UpdateModelTest {
    @Test
    fun `the kill switch of the last update config stops the app, and the stop stays offline`() {
        val store = InMemorySettingsStore()
        // The cached config sets a kill switch below build 10001 for the desktop platform.
        store.putString(
            "update.config_json",
            """{"desktop":{"latest":10001,"download":"https://example.test/get"},""" +
                """"killSwitch":{"belowBuild":10001,"platforms":["desktop"],"message":"Please update"}}""",
        )
        // The config fetcher always throws to act as offline, and the clock returns 0.
        val model = UpdateModel(UpdateConfigRepository({ error("offline") }, store), store, { 0L })
        val stopped = assertIs<UpdateStatus.Stopped>(model.status)
        assertEquals("Please update", stopped.message)
        // A stopped app blocks sync and hides the update banner.
        assertTrue(model.blocksSync)
        assertFalse(model.bannerVisible)
        // A refresh that can't reach the server keeps the last copy.
        runBlocking { model.refresh() }
        assertIs<UpdateStatus.Stopped>(model.status)
        // The download link from the cached config is still offered after the failed refresh.
        assertEquals("https://example.test/get", model.updateUrl)
    }
}
