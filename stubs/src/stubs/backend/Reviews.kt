// Stand-in reviews (stubs/): drafts, revisions, DRAFT/PENDING/RETURNED/PUBLISHED workflow with role checks, public feed.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant

class Review(
    val id: String, var title: String, val appId: String?, val gameId: String?,
    val authorId: String, val authorName: String, var body: JsonObject, val createdAt: Instant,
) {
    var state = "DRAFT"
    var revision = 1
    var updatedAt: Instant = createdAt
    var publishedAt: Instant? = null
    var comment: String? = null
    val reviewers = LinkedHashSet<String>()
}

/**
 * The author (owner) edits and submits; EDITOR accounts may too. MODERATOR/ADMIN accounts, and accounts
 * granted reviewer permission on a review, return or publish it, never their own.
 */
class Reviews(private val b: StubBackend) {
    private val reviews = LinkedHashMap<String, Review>()

    init {
        for (o in b.seed.arr("reviews").objs()) {
            val author = o.obj("author") ?: JsonObject()
            val r = Review(o.str("id")!!, o.str("title")!!, o.str("appId"), o.str("gameId"), author.str("id") ?: "acc-seed",
                author.str("displayName") ?: "Landario", normalizeBody(o.obj("body") ?: JsonObject()),
                Instant.parse(o.str("publishedAt")))
            r.state = "PUBLISHED"
            r.publishedAt = r.createdAt
            reviews[r.id] = r
        }
        routes()
    }

    // ------------------------------------------------------------ body blocks

    private fun bad(msg: String): Nothing = fail(400, "VALIDATION_ERROR", msg)

    /** Checks the body and rewrites it with every field of each block present. */
    private fun normalizeBody(body: JsonObject): JsonObject {
        val blocks = JsonArray()
        for ((i, e) in body.arr("blocks").withIndex()) {
            if (!e.isJsonObject) bad("blocks[$i] must be an object")
            val o = e.asJsonObject
            fun need(k: String) = o.str(k) ?: bad("blocks[$i].$k is required")
            val n = JsonObject().apply { addProperty("type", o.str("type")) }
            when (o.str("type")) {
                "paragraph" -> n.addProperty("text", need("text"))
                "heading" -> {
                    val level = o.int("level") ?: bad("blocks[$i].level is required")
                    if (level !in 1..6) bad("blocks[$i].level must be 1..6")
                    n.addProperty("level", level); n.addProperty("text", need("text"))
                }
                "code" -> { n.addProperty("language", need("language")); n.addProperty("code", need("code")) }
                "quote" -> { n.addProperty("text", need("text")); n.addProperty("attribution", o.str("attribution")) }
                "image" -> { n.addProperty("assetId", need("assetId")); n.addProperty("caption", o.str("caption")) }
                else -> bad("blocks[$i].type must be paragraph, heading, code, quote or image")
            }
            blocks.add(n)
        }
        val gm = body.obj("game_module")?.let { m ->
            val g = m.str("gameId") ?: bad("game_module.gameId is required")
            if (b.catalog.game(g) == null) bad("game_module.gameId $g is not in the catalog")
            JsonObject().apply { addProperty("gameId", g); addProperty("edition", m.str("edition")) }
        }
        return JsonObject().apply {
            add("blocks", blocks)
            add("game_module", gm ?: JsonNull.INSTANCE)
            add("assets", JsonArray().apply { body.arr("assets").strings().forEach { add(it) } })
        }
    }

    /** REVIEW, or TRANSLATED when the body names a game module (a translated edition). */
    private fun kind(r: Review) = if (r.body.obj("game_module") != null) "TRANSLATED" else "REVIEW"

    // ------------------------------------------------------------ views and rules

    private fun isAuthor(r: Review, a: Account) = r.authorId == a.id
    private fun canEdit(r: Review, a: Account) = (isAuthor(r, a) || a.role == "EDITOR" || a.role == "ADMIN")
    private fun isReviewer(r: Review, a: Account) = b.isModerator(a) || a.id in r.reviewers

    private fun detail(r: Review, viewer: Account?) = linkedMapOf(
        "id" to r.id, "title" to r.title, "appId" to r.appId, "gameId" to r.gameId,
        "author" to linkedMapOf("id" to r.authorId, "displayName" to r.authorName, "role" to (b.accounts[r.authorId]?.role ?: "READER")),
        "state" to r.state, "currentRevisionId" to "${r.id}-r${r.revision}", "body" to r.body,
        "publishedAt" to b.iso(r.publishedAt), "updatedAt" to b.iso(r.updatedAt),
        "canEdit" to (viewer != null && canEdit(r, viewer) && r.state in setOf("DRAFT", "RETURNED")),
        "canPublish" to (viewer != null && isReviewer(r, viewer) && !isAuthor(r, viewer) && r.state == "PENDING"),
        "kind" to kind(r), "comment" to r.comment,
    )

    private fun summary(r: Review) = linkedMapOf(
        "id" to r.id, "title" to r.title, "appId" to r.appId, "gameId" to r.gameId, "author" to r.authorName,
        "publishedAt" to b.iso(r.publishedAt), "updatedAt" to b.iso(r.updatedAt),
        "excerpt" to r.body.arr("blocks").objs().firstOrNull { it.str("type") == "paragraph" }?.str("text")?.let {
            if (it.length > 140) it.take(139) + "…" else it
        },
        "assets" to r.body.arr("assets").strings(), "kind" to kind(r),
    )

    private fun find(id: String) = reviews[id] ?: fail(404, "NOT_FOUND", "no review $id")

    private fun transition(r: Review, to: String, comment: String? = null): Map<String, Any?> {
        val t = b.now()
        r.state = to
        r.updatedAt = t
        r.comment = comment
        if (to == "PUBLISHED") r.publishedAt = t
        return linkedMapOf("id" to r.id, "state" to to, "transitionedAt" to b.iso(t), "comment" to comment)
    }

    /** Role first (403), then state (409). */
    private fun moderate(req: Req, to: String, comment: () -> String? = { null }): Map<String, Any?> {
        val a = b.requireAccount(req)
        val r = find(req.params[0])
        if (isAuthor(r, a)) fail(403, "FORBIDDEN_AUTHOR_CANNOT_PUBLISH", "the author cannot moderate their own review")
        if (!isReviewer(r, a)) fail(403, "FORBIDDEN_NOT_REVIEWER", "moderator or reviewer permission required")
        val text = comment()
        if (r.state != "PENDING") fail(409, "INVALID_STATE_TRANSITION", "${r.state} cannot move to $to")
        return transition(r, to, text)
    }

    private fun routes() {
        b.route("GET", "/api/v1/reviews/public") { req ->
            val page = req.query["page"]?.toIntOrNull() ?: 1
            val size = req.query["pageSize"]?.toIntOrNull() ?: 20
            if (page < 1 || size !in 1..100) bad("page >= 1 and pageSize 1..100")
            val appId = req.query["appId"]
            val gameId = req.query["gameId"]
            val all = reviews.values.filter {
                it.state == "PUBLISHED" && (appId == null || it.appId == appId) && (gameId == null || it.gameId == gameId)
            }.sortedByDescending { it.publishedAt }
            linkedMapOf("entries" to all.drop((page - 1) * size).take(size).map(::summary), "page" to page,
                "pageSize" to size, "total" to all.size)
        }
        b.route("GET", "/api/v1/reviews/public/{id}") { req ->
            val r = reviews[req.params[0]]?.takeIf { it.state == "PUBLISHED" } ?: fail(404, "NOT_FOUND", "no published review ${req.params[0]}")
            detail(r, null)
        }
        b.route("POST", "/api/v1/reviews") { req ->
            val a = b.requireAccount(req)
            val body = req.body
            val title = body.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("title is required")
            if (title.length > 200) bad("title is longer than 200 characters")
            val appId = body.str("appId")
            val gameId = body.str("gameId")
            if (appId == null && gameId == null) bad("appId or gameId is required")
            if (appId != null && !b.catalog.isApp(appId)) bad("appId $appId is not in the catalog")
            if (gameId != null && b.catalog.game(gameId) == null) bad("gameId $gameId is not in the catalog")
            val r = Review(b.newId("rv"), title, appId, gameId, a.id, a.name, normalizeBody(body.obj("body") ?: JsonObject()), b.now())
            reviews[r.id] = r
            Reply(201, linkedMapOf("id" to r.id, "state" to r.state, "createdAt" to b.iso(r.createdAt)))
        }
        b.route("GET", "/api/v1/reviews/{id}") { req ->
            val a = b.requireAccount(req)
            val r = find(req.params[0])
            if (r.state != "PUBLISHED" && !canEdit(r, a) && !isReviewer(r, a))
                fail(403, "FORBIDDEN_NOT_OWNER", "only the author, editors and reviewers see an unpublished review")
            detail(r, a)
        }
        b.route("PATCH", "/api/v1/reviews/{id}") { req ->
            val a = b.requireAccount(req)
            val r = find(req.params[0])
            if (!canEdit(r, a)) fail(403, "FORBIDDEN_NOT_OWNER", "only the author or an editor may edit")
            if (r.state !in setOf("DRAFT", "RETURNED")) fail(409, "INVALID_STATE_TRANSITION", "a ${r.state} review cannot be edited")
            val title = req.body.str("title")?.trim()
            if (title != null && (title.isEmpty() || title.length > 200)) bad("title must have 1..200 characters")
            val body = req.body.obj("body")?.let(::normalizeBody)
            if (title != null) r.title = title
            if (body != null) r.body = body
            r.revision++
            r.updatedAt = b.now()
            linkedMapOf("id" to r.id, "updatedAt" to b.iso(r.updatedAt), "revisionId" to "${r.id}-r${r.revision}")
        }
        b.route("POST", "/api/v1/reviews/{id}/submit") { req ->
            val a = b.requireAccount(req)
            val r = find(req.params[0])
            if (!canEdit(r, a)) fail(403, "FORBIDDEN_NOT_OWNER", "only the author or an editor may submit")
            if (r.state !in setOf("DRAFT", "RETURNED")) fail(409, "INVALID_STATE_TRANSITION", "${r.state} cannot be submitted")
            if (r.body.arr("blocks").size() == 0) bad("an empty review cannot be submitted")
            transition(r, "PENDING")
        }
        b.route("POST", "/api/v1/reviews/{id}/publish") { req -> moderate(req, "PUBLISHED") }
        b.route("POST", "/api/v1/reviews/{id}/return") { req ->
            moderate(req, "RETURNED") { req.body.str("comment")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("comment is required") }
        }
        b.route("POST", "/api/v1/reviews/{id}/permissions") { req ->
            val a = b.requireAccount(req)
            val r = find(req.params[0])
            if (!b.isModerator(a)) fail(403, "FORBIDDEN_NOT_REVIEWER", "only a moderator grants reviewer permission")
            val who = req.body.str("reviewerAccountId") ?: bad("reviewerAccountId is required")
            if (who !in b.accounts) fail(404, "NOT_FOUND", "no account $who")
            if (who == r.authorId) bad("the author cannot review their own review")
            r.reviewers += who
            linkedMapOf("reviewId" to r.id, "reviewerAccountId" to who, "grantedAt" to b.iso(b.now()))
        }
    }
}
