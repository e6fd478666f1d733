// Stand-in entitlements (stubs/): per-account VIP and module grants, operator grant/revoke with idempotency keys, audit trail.
package stubs.backend

import java.time.Instant

class Grant(
    val id: String, val accountId: String, val type: String, val moduleId: String?,
    val grantedAt: Instant, val expiresAt: Instant?, val reason: String, val source: String, val actorId: String,
) {
    var revokedAt: Instant? = null
}

class AuditEvent(
    val seq: Int, val id: String, val accountId: String, val action: String, val type: String?, val moduleId: String?,
    val actorId: String?, val reason: String?, val source: String?, val occurredAt: Instant, val expiresAt: Instant?,
    val metadata: Map<String, Any?>,
)

/** Every account starts with FREE only; grants come solely from the operator endpoints. */
class Entitlements(private val b: StubBackend) {
    private val grants = ArrayList<Grant>()
    private val events = ArrayList<AuditEvent>()
    /** "grant:key" / "revoke:key" -> (fingerprint of the request, the first reply). */
    private val replies = HashMap<String, Pair<String, Map<String, Any?>>>()

    init { routes() }

    private fun active(g: Grant) = g.revokedAt == null && (g.expiresAt == null || g.expiresAt.isAfter(b.now()))
    fun activeGrants(accountId: String) = grants.filter { it.accountId == accountId && active(it) }
    fun isVip(accountId: String) = activeGrants(accountId).any { it.type == "VIP" }
    fun ownsModule(accountId: String, moduleId: String) =
        activeGrants(accountId).any { it.type == "MODULE" && it.moduleId == moduleId }

    private fun view(accountId: String): Map<String, Any?> {
        val mine = activeGrants(accountId)
        val vips = mine.filter { it.type == "VIP" }
        val vipExpires = if (vips.isEmpty() || vips.any { it.expiresAt == null }) null else vips.maxOf { it.expiresAt!! }
        return linkedMapOf(
            "FREE" to vips.isEmpty(), "VIP" to vips.isNotEmpty(), "vipExpiresAt" to b.iso(vipExpires),
            "accountId" to accountId,
            "modules" to mine.filter { it.type == "MODULE" }.map {
                linkedMapOf("type" to "MODULE", "moduleId" to it.moduleId, "grantedAt" to b.iso(it.grantedAt), "expiresAt" to b.iso(it.expiresAt))
            },
        )
    }

    private fun record(accountId: String, action: String, g: Grant, actor: Account, reason: String, source: String, meta: Map<String, Any?>) {
        events += AuditEvent(events.size + 1, b.newId("evt"), accountId, action, g.type, g.moduleId, actor.id, reason, source,
            b.now(), g.expiresAt, linkedMapOf<String, Any?>("entitlementId" to g.id) + meta)
    }

    private fun operator(req: Req): Account {
        val a = b.requireAccount(req)
        if (!b.isOperator(a)) fail(403, "ROLE_REQUIRED", "operator or admin role required")
        return a
    }

    /** Same key and same request: the first reply again, marked replayed; same key, other request: 409. */
    private fun idempotent(key: String?, fingerprint: String, work: () -> Map<String, Any?>): Map<String, Any?> {
        if (key == null) return work()
        val seen = replies[key]
        if (seen != null) {
            if (seen.first != fingerprint) fail(409, "VALIDATION_ERROR", "idempotencyKey was used for a different request")
            return seen.second + mapOf("idempotent" to true, "replayed" to true)
        }
        return work().also { replies[key] = fingerprint to it }
    }

    private fun routes() {
        b.route("GET", "/api/v1/entitlements") { req -> view(b.requireAccount(req).id) }

        b.route("GET", "/api/v1/entitlements/audit") { req ->
            val a = b.requireAccount(req)
            val limit = (req.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
            var mine = events.filter { it.accountId == a.id }.sortedByDescending { it.seq }
            req.query["before"]?.let { before ->
                val cut = mine.firstOrNull { it.id == before } ?: fail(400, "VALIDATION_ERROR", "unknown cursor 'before'")
                mine = mine.filter { it.seq < cut.seq }
            }
            val page = mine.take(limit)
            linkedMapOf(
                "events" to page.map {
                    linkedMapOf("id" to it.id, "action" to it.action, "type" to it.type, "moduleId" to it.moduleId,
                        "actorId" to it.actorId, "reason" to it.reason, "source" to it.source,
                        "occurredAt" to b.iso(it.occurredAt), "expiresAt" to b.iso(it.expiresAt))
                },
                "nextBefore" to if (mine.size > limit) page.last().id else null,
            )
        }

        b.route("GET", "/api/v1/admin/entitlements/audit") { req ->
            operator(req)
            val limit = (req.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
            val offset = (req.query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val who = req.query["accountId"]?.takeIf { it.isNotBlank() }
            val list = events.filter { who == null || it.accountId == who }.sortedByDescending { it.seq }.drop(offset).take(limit)
            mapOf("entries" to list.map {
                linkedMapOf("id" to it.id, "accountId" to it.accountId, "action" to it.action, "type" to it.type,
                    "moduleId" to it.moduleId, "actorId" to it.actorId, "reason" to it.reason, "source" to it.source,
                    "occurredAt" to b.iso(it.occurredAt), "metadata" to it.metadata)
            })
        }

        b.route("POST", "/api/v1/operator/entitlements/grant") { req ->
            val op = operator(req)
            val body = req.body
            val accountId = body.str("accountId") ?: fail(400, "VALIDATION_ERROR", "accountId is required")
            val type = body.str("type")?.uppercase() ?: fail(400, "VALIDATION_ERROR", "type is required")
            val moduleId = body.str("moduleId")?.takeIf { it.isNotBlank() }
            val reason = body.str("reason")?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "reason is required")
            val key = body.str("idempotencyKey")?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "idempotencyKey is required")
            val source = body.str("source") ?: "OPERATOR_DEMO"
            val expiresAt = b.parseInstant(body.str("expiresAt"), "expiresAt")
            when (type) {
                "VIP" -> if (moduleId != null) fail(400, "VALIDATION_ERROR", "a VIP grant takes no moduleId")
                "MODULE" -> if (moduleId == null || b.catalog.module(moduleId) == null)
                    fail(400, "VALIDATION_ERROR", "MODULE grant needs a known moduleId")
                else -> fail(400, "VALIDATION_ERROR", "type must be VIP or MODULE")
            }
            if (expiresAt != null && !expiresAt.isAfter(b.now())) fail(400, "VALIDATION_ERROR", "expiresAt must be in the future")
            if (accountId !in b.accounts) fail(404, "NOT_FOUND", "no account $accountId")
            idempotent("grant:$key", listOf(accountId, type, moduleId, reason, expiresAt).toString()) {
                val same = activeGrants(accountId).firstOrNull { it.type == type && it.moduleId == moduleId }
                if (same != null) {
                    linkedMapOf("ok" to true, "granted" to false, "idempotent" to true, "idempotencyKey" to key,
                        "entitlementId" to same.id, "replayed" to false)
                } else {
                    val g = Grant(b.newId("ent"), accountId, type, moduleId, b.now(), expiresAt, reason, source, op.id)
                    grants += g
                    record(accountId, "GRANT", g, op, reason, source, mapOf("idempotencyKey" to key, "actor" to body.str("actor")))
                    linkedMapOf("ok" to true, "granted" to true, "idempotent" to false, "idempotencyKey" to key,
                        "entitlementId" to g.id, "replayed" to false)
                }
            }
        }

        b.route("POST", "/api/v1/operator/entitlements/revoke") { req ->
            val op = operator(req)
            val body = req.body
            val id = body.str("entitlementId") ?: fail(400, "VALIDATION_ERROR", "entitlementId is required")
            val reason = body.str("reason")?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "reason is required")
            val key = body.str("idempotencyKey")?.takeIf { it.isNotBlank() }
            val source = body.str("source") ?: "OPERATOR_DEMO"
            val g = grants.firstOrNull { it.id == id } ?: fail(404, "NOT_FOUND", "no entitlement $id")
            body.str("accountId")?.let { if (it != g.accountId) fail(404, "NOT_FOUND", "entitlement $id is not on account $it") }
            idempotent(key?.let { "revoke:$it" }, listOf(id, reason).toString()) {
                val wasActive = g.revokedAt == null
                if (wasActive) {
                    g.revokedAt = b.now()
                    record(g.accountId, "REVOKE", g, op, reason, source, mapOf("idempotencyKey" to key, "actor" to body.str("actor")))
                }
                linkedMapOf("ok" to true, "revoked" to wasActive, "idempotent" to !wasActive, "idempotencyKey" to key,
                    "entitlementId" to g.id, "replayed" to false)
            }
        }
    }
}
