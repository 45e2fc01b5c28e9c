/*
 * Stand-in for the maker's sync server's state (which can't be had): e-mail sign-in codes and
 * links (the mail service is stood in for by printing the mail on the console), users, sessions
 * with rotating refresh tokens, and each user's file store. Held in memory for one run.
 */
package xyz.velmelix.memo.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class SyncAccounts(private val clock: () -> Long = System::currentTimeMillis) {
    class Mail(val email: String, val code: String, val token: String, val sentAt: Long)
    class User(val id: String, val email: String, val files: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap())
    class Session(val id: String, val user: User, var accessToken: String, var accessExpiresAt: Long, var refreshToken: String)

    sealed interface Start {
        data class Sent(val mail: Mail) : Start
        data class TooSoon(val retryAfterSeconds: Long) : Start
        data object BadEmail : Start
    }

    sealed interface Verify {
        data class SignedIn(val session: Session, val newAccount: Boolean) : Verify
        data class Refused(val error: String) : Verify
    }

    private val random = SecureRandom()
    private val mails = HashMap<String, Mail>()
    private val attempts = HashMap<String, Int>()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()

    @Synchronized
    fun start(email: String): Start {
        val address = email.trim().lowercase()
        if (!EMAIL.matches(address)) return Start.BadEmail
        val now = clock()
        mails[address]?.let { last ->
            val wait = last.sentAt + RESEND_SECONDS * 1000 - now
            if (wait > 0) return Start.TooSoon((wait + 999) / 1000)
        }
        val code = (random.nextInt(900_000) + 100_000).toString()
        val mail = Mail(address, code, hex(16), now)
        mails[address] = mail
        attempts[address] = 0
        return Start.Sent(mail)
    }

    @Synchronized
    fun verifyCode(email: String, code: String): Verify {
        val address = email.trim().lowercase()
        if (code.isBlank()) return Verify.Refused("missing_code")
        val mail = mails[address]?.takeIf { clock() - it.sentAt < CODE_SECONDS * 1000 }
            ?: return Verify.Refused("invalid_code")
        val tries = (attempts[address] ?: 0) + 1
        attempts[address] = tries
        if (tries > MAX_ATTEMPTS) return Verify.Refused("too_many_attempts")
        if (mail.code != code) return Verify.Refused("invalid_code")
        mails.remove(address)
        return signIn(address)
    }

    @Synchronized
    fun verifyLink(token: String): Verify {
        val mail = mails.values.firstOrNull { it.token == token && clock() - it.sentAt < CODE_SECONDS * 1000 }
            ?: return Verify.Refused("invalid_link")
        mails.remove(mail.email)
        return signIn(mail.email)
    }

    private fun signIn(email: String): Verify {
        val newAccount = email !in users
        val user = users.getOrPut(email) { User(hex(16), email) }
        val session = Session(hex(16), user, hex(32), clock() + ACCESS_SECONDS * 1000, hex(32))
        sessions[session.id] = session
        return Verify.SignedIn(session, newAccount)
    }

    /** A new access token and a new refresh token; the old refresh token is spent. */
    @Synchronized
    fun refresh(refreshToken: String): Session? {
        val session = sessions.values.firstOrNull { it.refreshToken == refreshToken } ?: return null
        session.accessToken = hex(32)
        session.accessExpiresAt = clock() + ACCESS_SECONDS * 1000
        session.refreshToken = hex(32)
        return session
    }

    @Synchronized
    fun logout(refreshToken: String) {
        sessions.values.removeIf { it.refreshToken == refreshToken }
    }

    @Synchronized
    fun session(accessToken: String?): Session? =
        sessions.values.firstOrNull { it.accessToken == accessToken && it.accessExpiresAt > clock() }

    @Synchronized
    fun deleteUser(user: User) {
        users.remove(user.email)
        sessions.values.removeIf { it.user === user }
        user.files.clear()
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val RESEND_SECONDS = 60L
        const val CODE_SECONDS = 900L
        const val ACCESS_SECONDS = 3600L
        const val MAX_ATTEMPTS = 5
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
    }
}
