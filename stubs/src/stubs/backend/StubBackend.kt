// Stand-in for the Landario Hub backend (stubs/): HTTP plumbing, accounts, sessions, one-time codes, main().
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An error reply: HTTP [status] with body {"error": code, "message": text} plus [extra] fields. */
class ApiError(val status: Int, val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

/** A reply with a status other than 200. A handler that returns a ByteArray sends those bytes. */
class Reply(val status: Int, val body: Any?)

/** One request as the handlers see it. */
class Req(
    val method: String,
    val params: List<String>,
    val query: Map<String, String>,
    private val headers: com.sun.net.httpserver.Headers,
    private val text: String,
) {
    fun header(name: String): String? = headers.getFirst(name)
    val body: JsonObject by lazy {
        val e = try { JsonParser.parseString(text.ifBlank { "{}" }) } catch (_: Exception) { null }
        if (e == null || !e.isJsonObject) throw ApiError(400, "VALIDATION_ERROR", "body must be a JSON object")
        e.asJsonObject
    }
}

internal fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
internal fun JsonObject.int(k: String): Int? =
    get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
internal fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }
internal fun JsonArray.strings(): List<String> = filter { it.isJsonPrimitive }.map { it.asString }
internal fun fail(status: Int, code: String, message: String, extra: Map<String, Any?> = emptyMap()): Nothing =
    throw ApiError(status, code, message, extra)
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class Account(val id: String, val email: String, var displayName: String?, val createdAt: Instant) {
    var salt = ByteArray(0)
    var hash = ByteArray(0)
    var verifiedAt: Instant? = null
    var role = "READER"
    /** Raised by each login; sessions of an older generation answer SESSION_REPLACED. */
    var generation = 0L
    val name: String get() = displayName ?: email.substringBefore('@')
}

class Challenge(val id: String, val accountId: String, val purpose: String, val code: String, val createdAt: Instant, val expiresAt: Instant) {
    var attempts = 0
    var usedAt: Instant? = null
}

class Session(val token: String, val accountId: String, val generation: Long, val expiresAt: Instant) {
    var revokedAt: Instant? = null
}

/**
 * The stand-in backend. Everything lives in memory; [seedFile] holds the catalog and published reviews.
 * Tests start it in-process with [start] (port 0 = any free port) and use the plain accessors
 * ([lastCode], [setRole], [addAccount], [accountId], [advanceClock]) for what mail or an admin would do.
 */
class StubBackend(seedFile: File = File("stubs/seed.json")) {
    companion object {
        val ROLES = setOf("READER", "EDITOR", "MODERATOR", "OPERATOR", "ADMIN")
        const val CODE_TTL_MINUTES = 10L
        const val MAX_CODE_ATTEMPTS = 5
        const val MAX_CODES_PER_10_MIN = 5
        const val SESSION_DAYS = 30L
        const val MIN_PASSWORD = 8

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8080
            println("Stand-in for the Landario Hub backend (stubs/): in-memory state, seed from stubs/seed.json; not the real server.")
            val backend = StubBackend()
            val bound = backend.start(port)
            println("Listening on http://127.0.0.1:$bound/ (API under http://127.0.0.1:$bound/api/v1/)")
            println("One-time codes are printed here (the stand-in for mail). Stop with Ctrl-C.")
            CountDownLatch(1).await()
        }
    }

    internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal val random = SecureRandom()
    private val lock = Any()
    private var clockOffset: Duration = Duration.ZERO
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    var baseUrl: String = "http://127.0.0.1:8080/"
        private set

    internal val accounts = LinkedHashMap<String, Account>() // by id
    private val byEmail = HashMap<String, Account>()
    private val challenges = ArrayList<Challenge>()
    private val sessions = HashMap<String, Session>()
    private val lastCodes = HashMap<String, String>()

    private class Route(val method: String, val regex: Regex, val handler: (Req) -> Any?)
    private val routes = ArrayList<Route>()

    internal val seed: JsonObject = JsonParser.parseString(seedFile.readText(Charsets.UTF_8)).asJsonObject
    internal val entitlements: Entitlements
    internal val catalog: Catalog
    internal val reviews: Reviews

    init {
        authRoutes()
        entitlements = Entitlements(this)
        catalog = Catalog(this)
        reviews = Reviews(this)
    }

    // ---------------------------------------------------------------- in-process API for tests

    /** Starts the server on 127.0.0.1 ([port] 0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = ex
        s.start()
        server = s
        executor = ex
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The latest one-time code sent to [email] (verify-email or reset), or null. */
    fun lastCode(email: String): String? = synchronized(lock) { lastCodes[norm(email)] }

    /** The account id for [email], or null. */
    fun accountId(email: String): String? = synchronized(lock) { byEmail[norm(email)]?.id }

    /**
     * Sets the account's role: READER (default), EDITOR, MODERATOR (returns/publishes reviews),
     * OPERATOR (grants/revokes entitlements, reads the admin audit) or ADMIN (both). Returns the account id.
     */
    fun setRole(email: String, role: String): String = synchronized(lock) {
        val a = byEmail[norm(email)] ?: throw IllegalArgumentException("no account for $email")
        require(role.uppercase() in ROLES) { "role must be one of $ROLES" }
        a.role = role.uppercase()
        a.id
    }

    /** Creates a verified account directly (no code round trip) and returns its id. It has no entitlements. */
    fun addAccount(email: String, password: String, displayName: String? = null, role: String = "READER"): String =
        synchronized(lock) {
            val e = norm(email)
            require(e !in byEmail) { "account exists: $e" }
            val a = newAccount(e, displayName)
            setPassword(a, password)
            a.verifiedAt = now()
            a.id
        }.also { setRole(email, role) }

    /** Moves the stand-in's clock forward (code, session, handle and entitlement expiry). */
    fun advanceClock(by: Duration) = synchronized(lock) { clockOffset = clockOffset.plus(by) }

    // ---------------------------------------------------------------- shared helpers

    internal fun now(): Instant = Instant.now().plus(clockOffset).truncatedTo(ChronoUnit.MILLIS)
    internal fun iso(t: Instant?): String? = t?.toString()
    internal fun newId(prefix: String): String {
        val b = ByteArray(6).also { random.nextBytes(it) }
        return prefix + "-" + b.joinToString("") { "%02x".format(it) }
    }
    internal fun parseInstant(s: String?, field: String): Instant? = s?.let {
        try { Instant.parse(it) } catch (_: Exception) { fail(400, "VALIDATION_ERROR", "$field must be an ISO-8601 instant") }
    }

    internal fun route(method: String, pattern: String, handler: (Req) -> Any?) {
        val rx = Regex("^" + pattern.replace(Regex("\\{[^/]+}"), "([^/]+)") + "/?$")
        routes += Route(method, rx, handler)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        var status = 200
        var body: Any?
        try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val matching = routes.filter { it.regex.matches(path) }
            if (matching.isEmpty()) fail(404, "NOT_FOUND", "no endpoint $path")
            val r = matching.firstOrNull { it.method == ex.requestMethod }
                ?: fail(405, "METHOD_NOT_ALLOWED", "${ex.requestMethod} not allowed on $path")
            val params = r.regex.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
            val result = synchronized(lock) { r.handler(Req(ex.requestMethod, params, query, ex.requestHeaders, text)) }
            if (result is Reply) { status = result.status; body = result.body } else body = result
        } catch (e: ApiError) {
            status = e.status
            body = linkedMapOf<String, Any?>("error" to e.code, "message" to e.message) + e.extra
        } catch (e: Exception) {
            status = 500
            body = mapOf("error" to "INTERNAL", "message" to e.toString())
            e.printStackTrace()
        }
        // A file's bytes go out as they are; everything else as JSON.
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray(Charsets.UTF_8)
        println("[stub] ${ex.requestMethod} ${ex.requestURI} -> $status")
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private fun norm(email: String) = email.trim().lowercase()

    private fun newAccount(email: String, displayName: String?): Account {
        val a = Account(newId("acc"), email, displayName, now())
        accounts[a.id] = a
        byEmail[email] = a
        return a
    }

    private fun hashOf(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray(Charsets.UTF_8)) }

    private fun setPassword(a: Account, password: String) {
        a.salt = ByteArray(16).also { random.nextBytes(it) }
        a.hash = hashOf(a.salt, password)
    }

    private fun checkPassword(p: String?) {
        if (p == null || p.length < MIN_PASSWORD || p.length > 128)
            fail(400, "INVALID_PASSWORD", "password must have $MIN_PASSWORD to 128 characters")
    }

    private fun checkEmail(e: String?): String {
        val n = e?.let(::norm)
        if (n == null || !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(n) || n.length > 254)
            fail(400, "INVALID_EMAIL", "not a valid email address")
        return n
    }

    private fun issueCode(a: Account, purpose: String): Challenge {
        val t = now()
        val recent = challenges.count { it.accountId == a.id && it.createdAt.isAfter(t.minus(Duration.ofMinutes(10))) }
        if (recent >= MAX_CODES_PER_10_MIN) fail(429, "RATE_LIMITED", "too many codes requested; wait a few minutes")
        val code = "%06d".format(random.nextInt(1_000_000))
        val c = Challenge(newId("ch"), a.id, purpose, code, t, t.plus(Duration.ofMinutes(CODE_TTL_MINUTES)))
        challenges += c
        lastCodes[a.email] = code
        println("[mail] to ${a.email}: your Landario Hub $purpose code is $code (challenge ${c.id}, valid $CODE_TTL_MINUTES min)")
        return c
    }

    /** Checks [code] against the account's latest challenge for [purpose] and uses it up. */
    private fun consumeCode(a: Account, purpose: String, code: String?) {
        val mine = challenges.filter { it.accountId == a.id }
        val current = mine.lastOrNull { it.purpose == purpose }
        val t = now()
        if (code != null && (current == null || current.code != code) &&
            mine.any { it.purpose != purpose && it.code == code && it.usedAt == null && it.expiresAt.isAfter(t) })
            fail(400, "OTP_INVALID_PURPOSE", "this code was issued for another purpose")
        if (current == null) fail(400, "OTP_INVALID", "no code was issued for $purpose")
        if (code != null && mine.any { it.purpose == purpose && it.usedAt != null && it.code == code })
            fail(409, "OTP_USED", "this code was already used")
        if (current.usedAt != null) fail(400, "OTP_INVALID", "wrong code")
        if (current.attempts >= MAX_CODE_ATTEMPTS) fail(429, "OTP_TOO_MANY_ATTEMPTS", "too many wrong codes; request a new one")
        if (!t.isBefore(current.expiresAt)) fail(410, "OTP_EXPIRED", "the code has expired; request a new one")
        if (code != current.code) {
            current.attempts++
            if (current.attempts >= MAX_CODE_ATTEMPTS) fail(429, "OTP_TOO_MANY_ATTEMPTS", "too many wrong codes; request a new one")
            fail(400, "OTP_INVALID", "wrong code", mapOf("attemptsLeft" to MAX_CODE_ATTEMPTS - current.attempts))
        }
        current.usedAt = t
    }

    /** The session and account behind the request's "Authorization: Bearer ..." header, with the auth codes. */
    internal fun authSession(req: Req): Pair<Session, Account> {
        val h = req.header("Authorization")?.trim()
        if (h == null || !h.startsWith("Bearer ", ignoreCase = true) || h.substring(7).isBlank())
            fail(401, "NO_TOKEN", "missing Authorization: Bearer token")
        val s = sessions[h.substring(7).trim()] ?: fail(401, "INVALID_TOKEN", "unknown session token")
        val a = accounts.getValue(s.accountId)
        if (s.revokedAt != null) fail(401, "SESSION_REVOKED", "the session was revoked")
        if (s.generation < a.generation) fail(401, "SESSION_REPLACED", "a newer login replaced this session")
        if (!now().isBefore(s.expiresAt)) fail(401, "SESSION_EXPIRED", "the session has expired")
        return s to a
    }

    /** The caller's account for non-auth endpoints: every token failure is 401 NO_AUTH (reason in "reason"). */
    internal fun requireAccount(req: Req): Account = try {
        authSession(req).second
    } catch (e: ApiError) {
        fail(401, "NO_AUTH", e.message ?: "not signed in", mapOf("reason" to e.code))
    }

    /** Like [requireAccount] but a request without an Authorization header is anonymous (null). */
    internal fun optionalAccount(req: Req): Account? =
        if (req.header("Authorization") == null) null else requireAccount(req)

    internal fun isModerator(a: Account) = a.role == "MODERATOR" || a.role == "ADMIN"
    internal fun isOperator(a: Account) = a.role == "OPERATOR" || a.role == "ADMIN"

    private fun authRoutes() {
        route("POST", "/api/v1/auth/register") { req ->
            val email = checkEmail(req.body.str("email"))
            val password = req.body.str("password")
            checkPassword(password)
            val name = req.body.str("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.take(60)
            val existing = byEmail[email]
            if (existing != null && existing.verifiedAt != null) fail(409, "EMAIL_TAKEN", "this email is already registered")
            // An unverified account may register again: new password, new code.
            val a = existing ?: newAccount(email, name)
            if (name != null) a.displayName = name
            setPassword(a, password!!)
            val c = issueCode(a, "verify-email")
            Reply(201, linkedMapOf("accountId" to a.id, "email" to a.email, "displayName" to a.displayName,
                "state" to "PENDING_VERIFICATION", "createdAt" to iso(a.createdAt), "challengeId" to c.id))
        }
        route("POST", "/api/v1/auth/verify-email") { req ->
            val email = checkEmail(req.body.str("email"))
            val a = byEmail[email] ?: fail(404, "EMAIL_NOT_REGISTERED", "no account for this email")
            consumeCode(a, "verify-email", req.body.str("code")?.trim())
            if (a.verifiedAt == null) a.verifiedAt = now()
            linkedMapOf("accountId" to a.id, "state" to "VERIFIED", "verifiedAt" to iso(a.verifiedAt))
        }
        route("POST", "/api/v1/auth/login") { req ->
            val email = req.body.str("email")?.let(::norm)
            val a = email?.let { byEmail[it] }
            val pw = req.body.str("password")
            if (a == null || pw == null || !MessageDigest.isEqual(hashOf(a.salt, pw), a.hash))
                fail(401, "INVALID_CREDENTIALS", "wrong email or password")
            if (a.verifiedAt == null) fail(403, "NOT_VERIFIED", "verify the email first")
            a.generation++
            val tokenBytes = ByteArray(32).also { random.nextBytes(it) }
            val s = Session(Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes), a.id, a.generation,
                now().plus(Duration.ofDays(SESSION_DAYS)))
            sessions[s.token] = s
            linkedMapOf("sessionToken" to s.token, "accountId" to a.id, "displayName" to a.displayName, "email" to a.email,
                "sessionGeneration" to s.generation, "expiresAt" to iso(s.expiresAt))
        }
        route("POST", "/api/v1/auth/reset/request") { req ->
            val email = checkEmail(req.body.str("email"))
            val a = byEmail[email] ?: fail(404, "EMAIL_NOT_REGISTERED", "no account for this email")
            val c = issueCode(a, "reset")
            linkedMapOf("ok" to true, "challengeId" to c.id, "expiresAt" to iso(c.expiresAt))
        }
        route("POST", "/api/v1/auth/reset/confirm") { req ->
            val email = checkEmail(req.body.str("email"))
            val pw = req.body.str("newPassword")
            checkPassword(pw)
            val a = byEmail[email] ?: fail(404, "EMAIL_NOT_REGISTERED", "no account for this email")
            consumeCode(a, "reset", req.body.str("code")?.trim())
            setPassword(a, pw!!)
            if (a.verifiedAt == null) a.verifiedAt = now() // the code proved the mailbox
            val t = now()
            sessions.values.filter { it.accountId == a.id && it.revokedAt == null }.forEach { it.revokedAt = t }
            linkedMapOf("ok" to true, "accountId" to a.id)
        }
        route("GET", "/api/v1/auth/me") { req ->
            val (s, a) = authSession(req)
            linkedMapOf("accountId" to a.id, "email" to a.email, "displayName" to a.displayName, "role" to a.role,
                "state" to "VERIFIED", "sessionGeneration" to s.generation, "expiresAt" to iso(s.expiresAt))
        }
        route("POST", "/api/v1/auth/logout") { req ->
            val (s, _) = authSession(req)
            s.revokedAt = now()
            mapOf("ok" to true)
        }
    }
}
