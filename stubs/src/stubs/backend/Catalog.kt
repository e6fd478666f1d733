// Stand-in catalog (stubs/): signed snapshots, items and resolve, game modules and features, content handles and subtitle files.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import java.util.Base64

class Handle(
    val id: String, val accountId: String, val contentId: String, val releaseId: String, val scope: String,
    val permissions: String, val expiresAt: Instant, val ttlMs: Long,
) {
    var revokedAt: Instant? = null
}

class Catalog(private val b: StubBackend) {
    private val apps = b.seed.arr("apps").objs()
    private val games = b.seed.arr("games").objs()
    private val content = b.seed.arr("content").objs()
    private val tombstones = b.seed.arr("tombstones").objs()
    private val operator = b.seed.str("operator") ?: "landario-stand-in"
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKeyPem: String = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----\n"
    private val snapshots = LinkedHashMap<Int, JsonObject>()
    private val handles = HashMap<String, Handle>()
    private val compact = GsonBuilder().disableHtmlEscaping().create()

    init {
        publish()
        routes()
    }

    fun game(id: String) = games.firstOrNull { it.str("gameId") == id }
    fun module(id: String) = games.flatMap { it.arr("modules").objs() }.firstOrNull { it.str("moduleId") == id }
    private fun contentItem(id: String) = content.firstOrNull { it.str("contentId") == id }
    fun isApp(id: String) = apps.any { it.str("appId") == id }

    // ------------------------------------------------------------ snapshot and signature

    /** The catalog view of an entity: modules and features have their own endpoints, files come through handles. */
    private fun public(o: JsonObject) = o.deepCopy().apply { remove("modules"); remove("features"); remove("files") }

    /** Sorted keys, no whitespace: the exact text that is signed and sent as canonicalPayload. */
    private fun canonical(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.keySet().sorted().forEach { k -> o.add(k, canonical(e.asJsonObject[k])) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(canonical(it)) } }
        else -> e
    }

    private fun sign(text: String): String = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private)
        update(text.toByteArray(Charsets.UTF_8))
        Base64.getEncoder().encodeToString(sign())
    }

    /** Snapshots carry published entities only. */
    private fun shown(list: List<JsonObject>) = list.filter { it.str("state") == "published" }

    /** Builds, signs and stores the next snapshot version from the current catalog. */
    private fun publish() {
        val version = snapshots.size + 1
        val payload = JsonObject().apply {
            addProperty("version", version)
            addProperty("timestamp", b.iso(b.now()))
            addProperty("operator", operator)
            add("entities", JsonObject().apply {
                add("apps", JsonArray().apply { shown(apps).forEach { add(public(it)) } })
                add("games", JsonArray().apply { shown(games).forEach { add(public(it)) } })
                add("content", JsonArray().apply { shown(content).forEach { add(public(it)) } })
            })
            add("tombstones", JsonArray().apply { tombstones.forEach { add(it.deepCopy()) } })
        }
        val text = compact.toJson(canonical(payload))
        val checksum = sha256Hex(text.toByteArray(Charsets.UTF_8))
        snapshots[version] = payload.deepCopy().apply {
            addProperty("signature", sign(text))
            add("metadata", b.gson.toJsonTree(linkedMapOf(
                "totalItems" to shown(apps).size + shown(games).size + shown(content).size,
                "counts" to linkedMapOf("apps" to shown(apps).size, "games" to shown(games).size,
                    "content" to shown(content).size, "tombstones" to tombstones.size),
                "checksum" to checksum,
            )))
            addProperty("canonicalPayload", text)
        }
    }

    private fun latest() = snapshots.getValue(snapshots.size)

    // ------------------------------------------------------------ items

    private fun items(): List<JsonObject> =
        apps.map { item(it, it.str("appId"), "app") } + games.map { item(it, it.str("gameId"), "game") } +
            content.map { item(it, it.str("contentId"), "content") }

    private fun item(o: JsonObject, id: String?, kind: String) = public(o).apply {
        addProperty("id", id)
        addProperty("itemType", kind)
        if (!has("type")) addProperty("type", kind)
        if (!has("name")) addProperty("name", o.str("title"))
    }

    /**
     * Releases for a content item, oldest first, as (releaseId, minSdk): its game's releases, or
     * for an app's content the app's version.
     */
    private fun releasesOf(c: JsonObject): List<Pair<String, Int>> {
        apps.firstOrNull { it.str("appId") == c.str("parentId") }?.let { app ->
            val minSdk = app.obj("compatibility")?.int("minSdk") ?: 21
            return c.arr("releases").strings().filter { it == app.str("version") }.map { it to minSdk }
        }
        val all = game(c.str("parentId") ?: "")?.arr("releases")?.objs().orEmpty()
        val ids = c.arr("releases").strings()
        return all.filter { it.str("releaseId") in ids }.map { it.str("releaseId")!! to (it.int("minSdk") ?: 21) }
    }

    private fun resolve(p: JsonObject): Map<String, Any?> {
        fun res(r: String, c: String?, rel: String?, latest: String?, msg: String?) =
            linkedMapOf("result" to r, "contentId" to c, "releaseId" to rel, "latestCompatibleReleaseId" to latest, "errorMessage" to msg)
        val parent = p.str("parentId") ?: p.str("gameId") ?: p.str("appId")
        val found = content.filter { c ->
            c.str("state") == "published" &&
                (p.str("contentId") == null || c.str("contentId") == p.str("contentId")) &&
                (parent == null || c.str("parentId") == parent) &&
                (p.str("type") == null || c.str("type") == p.str("type")) &&
                (p.str("language") == null || c.str("language") == p.str("language"))
        }
        if (found.isEmpty()) return res("NOT_AVAILABLE", null, null, null, "no published content matches")
        if (found.size > 1) return res("AMBIGUOUS", null, null, null,
            "matches: " + found.joinToString { it.str("contentId")!! })
        val c = found.single()
        val id = c.str("contentId")
        val sdk = p.int("sdkInt")
        val rels = releasesOf(c)
        val latest = rels.lastOrNull { sdk == null || it.second <= sdk }?.first
        val wanted = p.str("releaseId")
        if (wanted == null) {
            return if (latest != null) res("RESOLVED", id, latest, latest, null)
            else res("INCOMPATIBLE", id, null, null, "no release runs on SDK $sdk")
        }
        val rel = rels.firstOrNull { it.first == wanted } ?: return res("NOT_AVAILABLE", id, null, latest, "release $wanted not offered")
        return if (sdk != null && rel.second > sdk) res("INCOMPATIBLE", id, null, latest, "release $wanted needs SDK ${rel.second}")
        else res("RESOLVED", id, wanted, latest, null)
    }

    // ------------------------------------------------------------ modules and features

    private fun modulesOf(g: JsonObject, includeHidden: Boolean, who: Account?): Map<String, Any?> {
        val all = g.arr("modules").objs()
        val views = all.map { m ->
            val id = m.str("moduleId")!!
            val owned = who != null && when (m.str("entitlement")) {
                "MODULE_OWNERSHIP" -> b.entitlements.ownsModule(who.id, id)
                "VIP" -> b.entitlements.isVip(who.id)
                "FREE" -> true // every signed-in account holds FREE
                else -> false
            }
            val hidden = m.bool("isHidden")
            val withdrawn = m.bool("isWithdrawn")
            linkedMapOf(
                "moduleId" to id, "title" to m.str("title"), "version" to m.str("version"), "versionCode" to m.int("versionCode"),
                "sizeBytes" to m["sizeBytes"].asLong, "sha256" to m.str("sha256"),
                "signingCertSha256" to b.seed.str("moduleSigningCertSha256"), "entitlement" to m.str("entitlement"),
                "isOwned" to owned, "isHidden" to hidden, "isWithdrawn" to withdrawn, "compatibility" to m.obj("compatibility"),
                "downloadUrl" to "${b.baseUrl}downloads/modules/$id-${m.str("version")}.zip",
                "contentHandleRequired" to m.bool("contentHandleRequired"),
                "isLocal" to false, "installedVersionCode" to null, "updateAvailable" to false,
                "latestVersion" to m.str("version"), "latestVersionCode" to m.int("versionCode"),
                "state" to if (withdrawn) "WITHDRAWN" else if (hidden) "HIDDEN" else "OK",
            )
        }
        return linkedMapOf(
            "gameId" to g.str("gameId"), "gameTitle" to g.str("title"),
            "modules" to views.filter { includeHidden || it["isHidden"] != true },
            "availableCount" to views.count { it["isHidden"] != true && it["isWithdrawn"] != true },
            "hiddenCount" to views.count { it["isHidden"] == true },
            "withdrawnCount" to views.count { it["isWithdrawn"] == true },
            "ownedCount" to views.count { it["isOwned"] == true },
        )
    }

    private fun features(releaseId: String, who: Account?): Map<String, Any?> {
        val g = games.firstOrNull { g -> g.arr("releases").objs().any { it.str("releaseId") == releaseId } }
            ?: fail(404, "NOT_FOUND", "no release $releaseId")
        return linkedMapOf("releaseId" to releaseId, "appId" to g.str("gameId"), "features" to g.arr("features").objs().map { f ->
            val moduleId = f.str("moduleId")
            val reason = when (f.str("tier")) {
                "VIP" -> if (who != null && b.entitlements.isVip(who.id)) null else "VIP_REQUIRED"
                "MODULE" -> if (who != null && moduleId != null && b.entitlements.ownsModule(who.id, moduleId)) null else "MODULE_REQUIRED"
                else -> null
            }
            linkedMapOf("featureId" to f.str("featureId"), "title" to f.str("title"), "requirement" to f.str("requirement"),
                "tier" to f.str("tier"), "moduleId" to moduleId, "available" to (reason == null), "reason" to reason)
        })
    }

    // ------------------------------------------------------------ content handles

    private fun contentUri(contentId: String) = "content://com.landario.hub.subtitles/tree/$contentId"

    /** Null while the handle works; otherwise (status, code). */
    private fun problem(h: Handle): Pair<Int, String>? = when {
        h.revokedAt != null -> 410 to "REVOKED"
        !b.now().isBefore(h.expiresAt) -> 410 to "EXPIRED"
        contentItem(h.contentId)?.str("tier") == "VIP" && !b.entitlements.isVip(h.accountId) -> 403 to "VIP_REQUIRED"
        else -> null
    }

    private fun handleOf(req: Req, id: String): Handle {
        val h = handles[id] ?: fail(404, "NOT_FOUND", "no handle $id")
        val who = b.optionalAccount(req)
        if (who != null && who.id != h.accountId) fail(403, "FORBIDDEN", "the handle belongs to another account")
        return h
    }

    private fun bytesOf(file: JsonObject) = (file.str("text") ?: "").toByteArray(Charsets.UTF_8)

    /** The content item and the handle of a subtitle files request, once the handle passes. */
    private fun filesOf(req: Req): Pair<JsonObject, Handle> {
        val contentId = req.params[0]
        val c = contentItem(contentId) ?: fail(404, "NOT_FOUND", "no content $contentId")
        val hid = req.query["handleId"]?.takeIf { it.isNotBlank() } ?: fail(401, "NO_AUTH", "handleId is required")
        val h = handleOf(req, hid)
        if (h.contentId != contentId) fail(403, "FORBIDDEN", "handle $hid is for ${h.contentId}")
        problem(h)?.let { fail(it.first, it.second, "handle is not valid: ${it.second}") }
        return c to h
    }

    private fun routes() {
        b.route("GET", "/api/v1/catalog/snapshot/public-key") {
            linkedMapOf("publicKeyPem" to publicKeyPem, "algorithm" to "SHA256withRSA")
        }
        b.route("GET", "/api/v1/catalog/revision") {
            val s = latest()
            linkedMapOf("version" to s.int("version"), "timestamp" to s.str("timestamp"), "operator" to s.str("operator"),
                "signature" to s.str("signature"), "itemCount" to s.obj("metadata")!!.int("totalItems"),
                "checksum" to s.obj("metadata")!!.str("checksum"))
        }
        b.route("GET", "/api/v1/catalog/snapshot") { latest() }
        b.route("GET", "/api/v1/catalog/snapshot/{version}") { req ->
            val v = req.params[0].toIntOrNull() ?: fail(400, "VALIDATION_ERROR", "version must be a number")
            snapshots[v] ?: fail(404, "NOT_FOUND", "no snapshot version $v")
        }
        b.route("GET", "/api/v1/catalog/items") { req ->
            val page = req.query["page"]?.toIntOrNull() ?: 1
            val size = req.query["pageSize"]?.toIntOrNull() ?: 20
            if (page < 1 || size < 1 || size > 100) fail(400, "VALIDATION_ERROR", "page >= 1 and pageSize 1..100")
            val state = req.query["state"] ?: "published"
            val type = req.query["type"]
            val category = req.query["category"]
            val all = items().filter { i ->
                (state == "all" || i.str("state") == state) &&
                    (type == null || i.str("type") == type || i.str("itemType") == type) &&
                    (category == null || i.str("category") == category)
            }
            val pages = (all.size + size - 1) / size
            linkedMapOf("data" to all.drop((page - 1) * size).take(size), "pagination" to linkedMapOf(
                "page" to page, "pageSize" to size, "totalItems" to all.size, "totalPages" to pages,
                "hasNext" to (page < pages), "hasPrev" to (page > 1)))
        }
        b.route("POST", "/api/v1/catalog/items/resolve") { req -> resolve(req.body) }
        b.route("GET", "/api/v1/catalog/items/{id}") { req ->
            val id = req.params[0]
            val i = items().firstOrNull { it.str("id") == id }
                ?: fail(404, "NOT_FOUND", if (tombstones.any { it.str("id") == id }) "item $id was withdrawn" else "no item $id")
            mapOf("data" to i)
        }
        b.route("GET", "/api/v1/catalog/games/{gameId}/modules") { req ->
            val g = game(req.params[0]) ?: fail(404, "NOT_FOUND", "no game ${req.params[0]}")
            modulesOf(g, req.query["includeHidden"] == "true", b.optionalAccount(req))
        }
        b.route("GET", "/api/v1/catalog/features") { req ->
            val rel = req.query["releaseId"]?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "releaseId is required")
            features(rel, b.optionalAccount(req))
        }

        b.route("POST", "/api/v1/content/request") { req ->
            val a = b.requireAccount(req)
            val body = req.body
            val contentId = body.str("contentId") ?: fail(400, "VALIDATION_ERROR", "contentId is required")
            val releaseId = body.str("releaseId") ?: fail(400, "VALIDATION_ERROR", "releaseId is required")
            val scope = body.str("scope")?.takeIf { it.isNotBlank() } ?: "content"
            val permissions = body.str("permissions") ?: "read"
            if (permissions != "read") fail(400, "VALIDATION_ERROR", "only read permission is handed out")
            val ttl = (body.get("ttlMs")?.asLong ?: 1_800_000L).coerceIn(1_000L, 86_400_000L)
            val c = contentItem(contentId)?.takeIf { it.str("state") == "published" }
                ?: fail(404, "NOT_FOUND", "no content $contentId")
            if (releasesOf(c).none { it.first == releaseId }) fail(404, "NOT_FOUND", "content $contentId is not in release $releaseId")
            if (c.str("tier") == "VIP" && !b.entitlements.isVip(a.id)) fail(403, "VIP_REQUIRED", "this content needs VIP")
            val h = Handle(b.newId("hdl"), a.id, contentId, releaseId, scope, permissions, b.now().plusMillis(ttl), ttl)
            handles[h.id] = h
            linkedMapOf("handleId" to h.id, "accountId" to a.id, "contentId" to contentId, "releaseId" to releaseId,
                "scope" to scope, "permissions" to permissions, "expiresAt" to b.iso(h.expiresAt),
                "contentUri" to contentUri(contentId), "ttlMs" to ttl)
        }
        b.route("GET", "/api/v1/content/{handleId}/validate") { req ->
            val h = handleOf(req, req.params[0])
            val p = problem(h)
            val body = linkedMapOf("valid" to (p == null), "reason" to p?.second, "contentUri" to contentUri(h.contentId),
                "revokedAt" to b.iso(h.revokedAt))
            if (p == null) body else fail(p.first, p.second, "handle is not valid: ${p.second}", body)
        }
        b.route("POST", "/api/v1/content/{handleId}/revoke") { req ->
            val h = handleOf(req, req.params[0])
            val first = h.revokedAt == null
            if (first) h.revokedAt = b.now()
            linkedMapOf("ok" to true, "handleId" to h.id, "revoked" to first, "revokedAt" to b.iso(h.revokedAt))
        }
        b.route("GET", "/api/v1/subtitles/{contentId}/files") { req ->
            val (c, h) = filesOf(req)
            val files = c.arr("files").objs().map { f ->
                val bytes = bytesOf(f)
                val sha = sha256Hex(bytes)
                linkedMapOf("id" to "sub-" + sha.take(12), "fileName" to f.str("fileName"), "sizeBytes" to bytes.size.toLong(),
                    "sha256Hex" to sha, "mimeType" to (f.str("mimeType") ?: "application/x-subtitle"),
                    "language" to (f.str("language") ?: c.str("language")))
            }
            linkedMapOf("ok" to true, "contentId" to c.str("contentId"), "releaseId" to h.releaseId, "count" to files.size, "files" to files)
        }
        b.route("GET", "/api/v1/subtitles/{contentId}/files/{fileName}") { req ->
            val f = filesOf(req).first.arr("files").objs().firstOrNull { it.str("fileName") == req.params[1] }
                ?: fail(404, "NOT_FOUND", "no file ${req.params[1]}")
            bytesOf(f)
        }
    }
}
