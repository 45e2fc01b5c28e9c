/*
 * Stand-in for the maker's servers, which can't be had: the sync API (e-mail sign-in, tokens,
 * account deletion, each user's file store, the live WebSocket), the update config (served from a
 * JSON file that the tester edits), the analytics collector (batches accepted and counted), the
 * crash-report ingest (Sentry envelopes accepted and logged) and a plain static-file route for a
 * folder (GET and HEAD /models/...). It listens on loopback only.
 *
 * Standalone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dmain.class=xyz.velmelix.memo.stubs.StandInServerKt
 * Settings (system properties): stub.port (8787), stub.config (stubs/config.json),
 * stub.models (a folder served under /models/, none when unset).
 */
package xyz.velmelix.memo.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StandInServer(
    private val configFile: File,
    private val modelsDir: File? = null,
    val accounts: SyncAccounts = SyncAccounts(),
    private val log: (String) -> Unit = ::println,
) {
    private class Peer(val userId: String, val device: String?, val socket: DefaultWebSocketServerSession)

    private val peers = CopyOnWriteArrayList<Peer>()
    val analyticsEvents = AtomicInteger()
    val crashReports = AtomicInteger()
    private var server: EmbeddedServer<*, *>? = null

    var port: Int = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StandInServer {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                post("/v1/auth/email/start") { startLogin() }
                post("/v1/auth/email/verify") { verify() }
                post("/v1/auth/refresh") {
                    val session = accounts.refresh(body().string("refreshToken").orEmpty())
                        ?: return@post error(HttpStatusCode.Unauthorized, "invalid_refresh")
                    call.respondJson(HttpStatusCode.OK, session.tokens())
                }
                post("/v1/auth/logout") {
                    accounts.logout(body().string("refreshToken").orEmpty())
                    call.respond(HttpStatusCode.NoContent)
                }
                delete("/v1/account") {
                    val session = signedIn() ?: return@delete
                    accounts.deleteUser(session.user)
                    log("[account] deleted ${session.user.email}")
                    call.respond(HttpStatusCode.NoContent)
                }
                get("/v1/files") {
                    val session = fileCall() ?: return@get
                    val prefix = call.request.queryParameters["prefix"].orEmpty()
                    val files = buildJsonArray {
                        session.user.files.keys.filter { it.startsWith(prefix) }.sorted()
                            .forEach { add(buildJsonObject { put("path", it) }) }
                    }
                    call.respondJson(HttpStatusCode.OK, JsonObject(mapOf("files" to files)))
                }
                get("/v1/files/{path...}") {
                    val session = fileCall() ?: return@get
                    val bytes = session.user.files[path()] ?: return@get error(HttpStatusCode.NotFound, "not_found")
                    call.respondBytes(bytes, ContentType.Application.OctetStream)
                }
                put("/v1/files/{path...}") {
                    val session = fileCall() ?: return@put
                    val path = path()
                    session.user.files[path] = call.receive<ByteArray>()
                    call.respond(HttpStatusCode.NoContent)
                    changed(session.user.id, path.split('/').takeIf { it.size > 2 }?.get(1))
                }
                delete("/v1/files/{path...}") {
                    val session = fileCall() ?: return@delete
                    session.user.files.remove(path()) ?: return@delete error(HttpStatusCode.NotFound, "not_found")
                    call.respond(HttpStatusCode.NoContent)
                }
                webSocket("/v1/live") { live() }
                get("/config.json") { updateConfig() }
                post("/v1/analytics") {
                    val batch = body()
                    val events = (batch["events"] as? JsonArray)?.size ?: 0
                    val total = analyticsEvents.addAndGet(events)
                    val install = (batch["context"] as? JsonObject)?.string("installId")
                    log("[analytics] $events events from install $install ($total in all)")
                    call.respond(HttpStatusCode.NoContent)
                }
                // Sentry's real ingest refuses envelopes without a valid DSN key for the project,
                // while this route accepts any project with no key and only counts and logs the
                // report.
                post("/api/{project}/envelope/") { crashEnvelope() }
                get("/models/{path...}") {
                    val file = modelFile() ?: return@get call.respond(HttpStatusCode.NotFound)
                    call.respondFile(file)
                }
                // The model download asks each file's length first.
                head("/models/{path...}") {
                    val file = modelFile() ?: return@head call.respond(HttpStatusCode.NotFound)
                    call.respond(object : OutgoingContent.NoContent() { override val contentLength = file.length() })
                }
            }
        }
        engine.start(wait = false)
        server = engine
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
        log("[stand-in] listening on $url")
        return this
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    private suspend fun RoutingContext.startLogin() {
        val json = body()
        when (val result = accounts.start(json.string("email").orEmpty())) {
            SyncAccounts.Start.BadEmail -> error(HttpStatusCode.BadRequest, "bad_email")
            is SyncAccounts.Start.TooSoon -> call.respondJson(
                HttpStatusCode.TooManyRequests,
                buildJsonObject { put("error", "too_soon"); put("retryAfter", result.retryAfterSeconds) },
            )
            is SyncAccounts.Start.Sent -> {
                val mail = result.mail
                log("[mail] to ${mail.email} (${json.string("lang")}): your code is ${mail.code}, " +
                    "or open https://localhost/login?t=${mail.token}")
                call.respondJson(HttpStatusCode.OK, buildJsonObject {
                    put("expiresIn", SyncAccounts.CODE_SECONDS)
                    put("resendIn", SyncAccounts.RESEND_SECONDS)
                    put("link", true)
                })
            }
        }
    }

    private suspend fun RoutingContext.verify() {
        val json = body()
        val token = json.string("token")
        val result = if (token != null) accounts.verifyLink(token)
        else accounts.verifyCode(json.string("email").orEmpty(), json.string("code").orEmpty())
        when (result) {
            is SyncAccounts.Verify.Refused -> error(HttpStatusCode.BadRequest, result.error)
            is SyncAccounts.Verify.SignedIn -> {
                log("[auth] ${result.session.user.email} signed in on ${json.string("deviceName")}")
                call.respondJson(HttpStatusCode.OK, JsonObject(
                    result.session.tokens() + ("newAccount" to JsonPrimitive(result.newAccount)),
                ))
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.live() {
        val session = accounts.session(call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer "))
            ?: return close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "not signed in"))
        val peer = Peer(session.user.id, call.request.queryParameters["device"], this)
        peers += peer
        try {
            for (frame in incoming) {
                if (frame is Frame.Text && frame.readText() == "ping") send(Frame.Text("pong"))
            }
        } finally {
            peers -= peer
        }
    }

    /** Tells the user's other devices that [device] uploaded something. */
    private suspend fun changed(userId: String, device: String?) {
        peers.filter { it.userId == userId && (device == null || it.device != device) }.forEach {
            runCatching { it.socket.send(Frame.Text("""{"t":"changed"}""")) }
        }
    }

    private suspend fun RoutingContext.updateConfig() {
        if (!configFile.isFile) return call.respond(HttpStatusCode.NotFound)
        val bytes = configFile.readBytes()
        val etag = "\"${bytes.contentHashCode().toUInt().toString(16)}\""
        if (call.request.header(HttpHeaders.IfNoneMatch) == etag) return call.respond(HttpStatusCode.NotModified)
        call.response.header(HttpHeaders.ETag, etag)
        call.respondBytes(bytes, ContentType.Application.Json)
    }

    private suspend fun RoutingContext.crashEnvelope() {
        val raw = call.receive<ByteArray>()
        val bytes = if (call.request.header(HttpHeaders.ContentEncoding) == "gzip") {
            GZIPInputStream(raw.inputStream()).readBytes()
        } else raw
        val lines = bytes.decodeToString().lines()
        val eventId = runCatching { Json.parseToJsonElement(lines.first()).jsonObject.string("event_id") }.getOrNull()
        // In Sentry's format, item headers give each payload's type and length. The stub ignores
        // them and takes the first line from the third onward whose JSON has an exception key.
        val exception = lines.drop(2).firstNotNullOfOrNull { line ->
            runCatching { Json.parseToJsonElement(line).jsonObject["exception"] }.getOrNull()
        }
        val total = crashReports.incrementAndGet()
        log("[crash] envelope $eventId (${call.parameters["project"]}), ${total} in all: ${exception.toString().take(300)}")
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("id", eventId) })
    }

    /** The session of the bearer token, or a 401 sent. */
    private suspend fun RoutingContext.signedIn(): SyncAccounts.Session? {
        val token = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")
        return accounts.session(token) ?: run { error(HttpStatusCode.Unauthorized, "unauthorized"); null }
    }

    /** Like [signedIn], and refuses (426) a build below the update config's desktop.minSync. */
    private suspend fun RoutingContext.fileCall(): SyncAccounts.Session? {
        val build = call.request.header("Aprenzo-Client")?.substringAfter('/')?.toIntOrNull()
        val release = runCatching { Json.parseToJsonElement(configFile.readText()).jsonObject["desktop"] as JsonObject }.getOrNull()
        val minSync = release?.get("minSync")?.let { (it as? JsonPrimitive)?.intOrNull }
        val from = release?.string("minSyncFrom")?.let(LocalDate::parse)
        if (build != null && minSync != null && build < minSync && (from == null || !LocalDate.now().isBefore(from))) {
            call.respondJson(HttpStatusCode.UpgradeRequired, buildJsonObject { put("minBuild", minSync) })
            return null
        }
        return signedIn()
    }

    private fun RoutingContext.path(): String = call.parameters.getAll("path").orEmpty().joinToString("/")

    /** The file under the models folder that the request names, or null. */
    private fun RoutingContext.modelFile(): File? {
        val root = modelsDir?.canonicalFile ?: return null
        val file = File(root, path()).canonicalFile
        return file.takeIf { it.isFile && it.path.startsWith(root.path + File.separator) }
    }

    private suspend fun RoutingContext.body(): JsonObject =
        runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private suspend fun RoutingContext.error(status: HttpStatusCode, code: String) =
        call.respondJson(status, buildJsonObject { put("error", code) })

    private suspend fun ApplicationCall.respondJson(status: HttpStatusCode, json: JsonObject) =
        respondText(json.toString(), ContentType.Application.Json, status)

    private fun SyncAccounts.Session.tokens(): JsonObject = buildJsonObject {
        put("userId", user.id)
        put("sessionId", id)
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("expiresIn", SyncAccounts.ACCESS_SECONDS)
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}

fun main() {
    StandInServer(
        configFile = File(System.getProperty("stub.config") ?: "stubs/config.json"),
        modelsDir = System.getProperty("stub.models")?.let(::File),
    ).start(System.getProperty("stub.port")?.toInt() ?: 8787)
    Thread.currentThread().join()
}
