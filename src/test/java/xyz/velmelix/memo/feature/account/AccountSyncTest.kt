/*
 * Runs the account and sync flow between simulated devices and a local server. It covers sign-in
 * by mailed code or link, creating and confirming the recovery key, restoring the key on a second
 * device, live sync, sign-out, account deletion, token refresh, and the pause for an old app. Each
 * Device opens its own database folder and builds an AccountModel over it, with a SyncLocalStore
 * wrapper that can run a hook after an upload commits. The server's clock is a test field, so
 * codes and tokens age by moving serverNow. Mailed codes and links reach the test only through the
 * server's log lines.
 */
package xyz.velmelix.memo.feature.account

import java.io.File
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.confirmKeySavedAction
import xyz.velmelix.memo.deleteAccountAction
import xyz.velmelix.memo.enterRecoveryKeyAction
import xyz.velmelix.memo.feature.account.presentation.AccountError
import xyz.velmelix.memo.feature.account.presentation.AccountModel
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.sendCodeAction
import xyz.velmelix.memo.signOutAccount
import xyz.velmelix.memo.stubs.StandInServer
import xyz.velmelix.memo.stubs.SyncAccounts
import xyz.velmelix.memo.submitCodeAction
import xyz.velmelix.memo.sync.FileSecretStore
import xyz.velmelix.memo.sync.JavaSyncCrypto
import xyz.velmelix.memo.sync.SyncLocalStore
import xyz.velmelix.memo.sync.SyncKey
import xyz.velmelix.memo.sync.data.SqlDelightSyncLocalStore
import xyz.velmelix.memo.sync.model.SyncChanges
import xyz.velmelix.memo.syncNowAction
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.data.SqlDelightMemoRepository
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.openDesktopDatabase

class AccountSyncTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The server's clock, read by SyncAccounts. Moving it forward ages codes and tokens without
     * sleeping.
     */
    private var serverNow = System.currentTimeMillis()
    /**
     * Server log lines; both writes and reads synchronize on the list.
     */
    private val mails = mutableListOf<String>()
    private val server by lazy {
        StandInServer(
            configFile = dir.resolve("config.json").toFile(),
            accounts = SyncAccounts(clock = { serverNow }),
            log = { line -> synchronized(mails) { mails += line } },
        ).start()
    }

    /** One device: its own data folder, as the program builds the account model over it. */
    private inner class Device(name: String) {
        /**
         * Each device name gets its own folder, so two devices share nothing but the server.
         */
        val folder: Path = dir.resolve(name)
        val db = openDesktopDatabase(folder)
        val repo = SqlDelightMemoRepository(db)
        /**
         * Set by onSyncPaused and read by the old-app test.
         */
        var paused: SyncPauseReason? = null
        /**
         * Counts onDataChanged calls; the live-edit test waits for the count to grow.
         */
        var dataChanges = 0
        /** Runs once, after the transaction that marks a pushed batch uploaded. */
        var afterUpload: (() -> Unit)? = null
        /**
         * Set by markUploaded and read when the surrounding transaction returns.
         */
        private var uploaded = false
        private val store = SqlDelightSyncLocalStore(db)
        /**
         * Delegates everything to store but watches two calls. markUploaded raises the uploaded
         * flag. When a transaction returns with the flag raised, the afterUpload hook runs once.
         * The flag is lowered after every transaction, so the hook fires only for a transaction
         * that marked a batch uploaded.
         */
        private val local = object : SyncLocalStore by store {
            override fun markUploaded(changes: SyncChanges) = store.markUploaded(changes).also { uploaded = true }
            override fun <T> transaction(block: () -> T): T = store.transaction(block).also {
                // The hook is cleared before it is invoked, so a hook that starts further
                // transactions cannot run itself again.
                if (uploaded) afterUpload?.also { afterUpload = null }?.invoke()
                uploaded = false
            }
        }

        /**
         * Another call on the same device reads the same secrets.properties, which is how the
         * tests check what survives a restart. A null model fails the test through assertNotNull.
         */
        fun start(): AccountModel = assertNotNull(
            createAccountModel(
                clock = System::currentTimeMillis,
                language = { "en" },
                onDataChanged = { dataChanges++ },
                onSyncPaused = { paused = it },
                baseUrl = server.url,
                secretStore = FileSecretStore(folder.resolve("secrets.properties")),
                localStore = local,
            ),
        )
    }

    /**
     * Takes the latest line tagged "[mail]" and returns the pattern's first group, such as the
     * code or the link.
     */
    private fun lastMail(pattern: String): String =
        synchronized(mails) { mails.last { it.startsWith("[mail]") } }.let { Regex(pattern).find(it)!!.groupValues[1] }

    private suspend fun signIn(account: AccountModel, email: String) {
        sendCodeAction(account, email)
        submitCodeAction(account, lastMail("""your code is (\d+)"""))
        // Moves the server clock 61 s forward, so a later send-code for the same address is not
        // refused as TOO_SOON. The delete test relies on this when it signs in again.
        serverNow += 61_000
    }

    /**
     * Re-checks every 50 ms and fails with a timeout after 20 s.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(20_000) {
        while (!check()) delay(50)
    }

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun signsInWithTheMailedCodeAfterRefusingAWrongCodeAndAnEarlyResend() = runBlocking<Unit> {
        val account = Device("a").start()
        sendCodeAction(account, "ana@example.org")
        // After a send, the state stays SignedOut but records the address and that a link went out
        // as well.
        val sent = assertIs<AccountUiState.SignedOut>(account.state)
        assertEquals("ana@example.org", sent.codeSentTo)
        assertTrue(sent.linkSent)

        // Resending without moving serverNow is refused as TOO_SOON. A wrong code leaves
        // WRONG_CODE, and the mailed code still works afterwards.
        sendCodeAction(account, "ana@example.org")
        assertEquals(AccountError.TOO_SOON, (account.state as AccountUiState.SignedOut).error)
        submitCodeAction(account, "000000")
        assertEquals(AccountError.WRONG_CODE, (account.state as AccountUiState.SignedOut).error)

        submitCodeAction(account, lastMail("""your code is (\d+)"""))
        // The first sign-in to an account with no key leads to NewKey.
        assertIs<AccountUiState.NewKey>(account.state)
    }

    @Test
    fun aMailedLinkGivenToTheAppSignsIn() = runBlocking<Unit> {
        val account = Device("a").start()
        sendCodeAction(account, "ana@example.org")
        // SignInLinks.open accepts the mailed link, and take then hands it to the model, as the
        // app does when it receives a link.
        assertTrue(SignInLinks.open(lastMail("""open (\S+)""")))
        account.openLink(assertNotNull(SignInLinks.take()))
        assertIs<AccountUiState.NewKey>(account.state)
    }

    @Test
    fun aNewKeyIsShownAndConfirmedThenTheFirstSyncRuns() = runBlocking<Unit> {
        val device = Device("a")
        // The set saved before sign-in has to be pushed by the first sync. The empty change list
        // at the end shows that it was uploaded.
        device.repo.saveSet(LearningSet("es", "Spanish", 7L))
        val account = device.start()
        signIn(account, "ana@example.org")
        assertTrue(assertIs<AccountUiState.NewKey>(account.state).recoveryText.isNotBlank())

        // Confirming the key runs the first sync at once, so Ready already has a lastSyncAt and no
        // error.
        confirmKeySavedAction(account)
        val ready = assertIs<AccountUiState.Ready>(account.state)
        assertNotNull(ready.lastSyncAt)
        assertEquals(null, ready.error)
        assertTrue(SqlDelightSyncLocalStore(device.db).changes().isEmpty)
    }

    @Test
    fun aSecondDeviceRestoresTheKeyReceivesTheDataAndLiveEdits() = runBlocking<Unit> {
        val first = Device("a")
        first.repo.saveSet(LearningSet("es", "Spanish", 7L))
        first.repo.saveItems(listOf(LearningItem("i1", LearningItemType.WORD, "hola", "hello", setId = "es")))
        first.repo.saveItemProgress(listOf(ItemProgress("i1", LearningState.LEARNING, reviewCount = 3)))
        val one = first.start()
        signIn(one, "ana@example.org")
        val key = assertIs<AccountUiState.NewKey>(one.state).recoveryText
        confirmKeySavedAction(one)

        val second = Device("b")
        val two = second.start()
        signIn(two, "ana@example.org")
        // The account already has a key, so the second device has to enter the recovery text. A
        // freshly generated key is refused as WRONG_KEY before the real one is entered.
        assertIs<AccountUiState.NeedsKey>(two.state)
        enterRecoveryKeyAction(two, SyncKey.generate(JavaSyncCrypto).toRecoveryText())
        assertEquals(AccountError.WRONG_KEY, (two.state as AccountUiState.NeedsKey).error)
        enterRecoveryKeyAction(two, key)
        // The right key brings the first device's set, item and progress into the second device's
        // database.
        assertIs<AccountUiState.Ready>(two.state)
        assertTrue("Spanish" in second.repo.loadSets().map { it.name })
        assertEquals(listOf("hola"), second.repo.loadItems().map { it.front })
        assertEquals(3, second.repo.loadItemProgress()["i1"]?.reviewCount)

        // stayLive runs until it is cancelled. The test waits for its first sync to finish before
        // taking the dataChanges baseline.
        val live = launch { two.stayLive() }
        eventually { (two.state as AccountUiState.Ready).lastSyncAt != null && !(two.state as AccountUiState.Ready).syncing }
        val changesBefore = second.dataChanges
        delay(300)
        first.repo.saveItems(listOf(LearningItem("i1", LearningItemType.WORD, "hola", "hi", setId = "es")))
        syncNowAction(one)
        // Only the first device syncs on demand. The second receives the edit through stayLive,
        // seen as a new onDataChanged call and the updated back text.
        eventually { second.dataChanges > changesBefore && second.repo.loadItems().single().back == "hi" }
        live.cancel()
    }

    @Test
    fun signsOutAndDeletesTheAccount() = runBlocking<Unit> {
        val device = Device("a")
        val account = device.start()
        signIn(account, "ana@example.org")
        confirmKeySavedAction(account)
        signOutAccount(account)
        // Signing out also clears stored tokens, so a new model on the same folder starts
        // SignedOut.
        assertEquals(AccountUiState.SignedOut(), account.state)
        assertEquals(AccountUiState.SignedOut(), device.start().state)

        signIn(account, "ana@example.org")
        // Signing in again finds the account's existing key, so NeedsKey follows. After deletion,
        // a new sign-in starts over with NewKey.
        assertIs<AccountUiState.NeedsKey>(account.state)
        deleteAccountAction(account)
        assertEquals(AccountUiState.SignedOut(), account.state)
        signIn(account, "ana@example.org")
        assertIs<AccountUiState.NewKey>(account.state)
    }

    @Test
    fun aSignOutWhileASyncRunsIsNotUndoneWhenTheSyncSucceeds() = runBlocking<Unit> {
        val device = Device("a")
        val account = device.start()
        signIn(account, "ana@example.org")
        confirmKeySavedAction(account)
        device.repo.saveSet(LearningSet("fr", "French", 8L))
        // The hook signs out right after the upload transaction commits, while syncNowAction is
        // still running. The sync's success must not overwrite the SignedOut state.
        device.afterUpload = { runBlocking { signOutAccount(account) } }

        syncNowAction(account)
        assertEquals(AccountUiState.SignedOut(), account.state)
    }

    @Test
    fun anAccountDeletedElsewhereLeavesNoDeadTokensForTheNextStart() = runBlocking<Unit> {
        val first = Device("a")
        val one = first.start()
        signIn(one, "ana@example.org")
        confirmKeySavedAction(one)
        val second = Device("b")
        val two = second.start()
        signIn(two, "ana@example.org")
        // The first device deletes the account the second is still signed in to. Deleting again
        // from the second must still end SignedOut, and a new start on its folder must find no
        // stored tokens.
        deleteAccountAction(one)

        deleteAccountAction(two)
        assertEquals(AccountUiState.SignedOut(), two.state)
        assertEquals(AccountUiState.SignedOut(), second.start().state)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheSyncGoesOn() = runBlocking<Unit> {
        val account = Device("a").start()
        signIn(account, "ana@example.org")
        confirmKeySavedAction(account)
        // Moving the server clock by the access token's lifetime expires the token. The sync has
        // to refresh it and finish without an error.
        serverNow += SyncAccounts.ACCESS_SECONDS * 1000

        syncNowAction(account)
        assertEquals(null, assertIs<AccountUiState.Ready>(account.state).error)
    }

    @Test
    fun syncPausesWhenTheServerSaysTheAppIsTooOld() = runBlocking<Unit> {
        val device = Device("a")
        val account = device.start()
        signIn(account, "ana@example.org")
        confirmKeySavedAction(account)
        // Rewrites the server config to raise minSync, after which the next sync reports OLD_APP
        // through onSyncPaused.
        File(dir.toFile(), "config.json").writeText("""{"desktop":{"latest":10001,"minSync":10001}}""")

        syncNowAction(account)
        assertEquals(SyncPauseReason.OLD_APP, device.paused)
    }
}
