/*
 * STAND-IN: the app's backend cannot be had here, so this is a small working replacement of it,
 * for trying and testing the app. It serves every path that the app calls, on a loopback port,
 * from the catalogue in catalog.json beside it (works, parts, chapters, notes, notices, plans,
 * card keys, the latest version, the documents); accounts and all that the app changes live in
 * memory. Email codes are "sent" by printing them. Run alone:
 *   mvn -q test-compile exec:exec@backend -Dport=8765
 */
package com.gm.novelreader.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random

class Backend(catalogPath: String = "stubs/backend/catalog.json") {
    class Account(val email: String, var pass: String, val o: JsonObject) {
        var agreedVer = o.s("agreed_ver")
        var block: JsonObject? = o.getAsJsonObject("block")
        var realName = o.s("real_name")
        var memberUntil = 0L
        var coins = 0
        val devices = mutableSetOf<String>()
        val grants = mutableSetOf<String>()
        val read = mutableSetOf<Long>()
        val deleted = mutableSetOf<Long>()
        val nickname get() = o.s("nickname").ifBlank { masked(email) }
    }

    class Resp(val code: Int, val body: JsonObject)

    private val dir = File(catalogPath).absoluteFile.parentFile
    private val cat: JsonObject = Gson().fromJson(File(catalogPath).readText(), JsonObject::class.java)
    val app: JsonObject = cat.getAsJsonObject("app")
    private val docs = cat.getAsJsonObject("docs")
    @Volatile var maintain = cat.get("maintain").asBoolean
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val codes = HashMap<String, String>()          // "scene|email or challenge" → code
    private val lastSent = HashMap<String, Long>()
    private val challenges = HashMap<String, Pair<String, String>>() // id → email, device
    private val notes = ArrayList<JsonObject>()
    private val usedCards = mutableSetOf<String>()
    val appeals = ArrayList<JsonObject>()
    /** Email codes and appeals are "sent" by printing them; this keeps what was printed. */
    val outbox = ArrayList<String>()
    private var server: HttpServer? = null

    init {
        for (a in cat.getAsJsonArray("accounts")) {
            val o = a.asJsonObject
            accounts[o.s("email")] = Account(o.s("email"), o.s("pass"), o)
        }
        cat.getAsJsonArray("notes").forEach { notes.add(it.asJsonObject.deepCopy()) }
    }

    private fun out(line: String) { outbox.add(line); println(line) }

    fun account(email: String) = accounts[email.lowercase()]

    /** Starts listening on 127.0.0.1 at [port] (0: any free port) and returns the base address. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        s.start(); server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0) }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            if (maintain) return send(ex, 503, "application/json; charset=utf-8",
                obj("maintain" to true, "msg" to cat.s("maintain_msg")).toString().toByteArray())
            if (path.startsWith("/img/") || path.startsWith("/dl/")) return serveFile(ex, path)
            if (path == "/api/docs") {
                val html = docs.get(query["type"] ?: "")?.asString
                    ?: return send(ex, 404, "text/html", "<p>not found</p>".toByteArray())
                return send(ex, 200, "text/html; charset=utf-8",
                    "<html><head><meta charset=\"utf-8\"></head><body>$html<p>版本 v${docs.s("ver")}</p></body></html>".toByteArray())
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else Gson().fromJson(text, JsonObject::class.java)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val r = route(ex.requestMethod, path, query, body, tokens[token]?.let { accounts[it] })
            send(ex, r.code, "application/json; charset=utf-8", r.body.toString().toByteArray())
        } finally { ex.close() }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun serveFile(ex: HttpExchange, path: String) {
        if (path.startsWith("/dl/")) {
            // The update package: a file of the size that the catalogue gives.
            val n = app.get("apk_bytes").asInt
            return send(ex, 200, "application/vnd.android.package-archive", ByteArray(n) { (it % 251).toByte() })
        }
        val f = File(dir, path.removePrefix("/img/"))
        if (!f.isFile || f.parentFile != dir) return send(ex, 404, "text/plain", "not found".toByteArray())
        send(ex, 200, "image/png", f.readBytes())
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JsonObject, me: Account?): Resp {
        val seg = path.trim('/').split("/")
        when {
            path == "/api/version" -> return version(q["code"]?.toIntOrNull() ?: 0)
            path == "/api/auds/email/code" -> return sendCode(b, me)
            path == "/api/auds/sign" -> return sign(b)
            path == "/api/auds/verify2fa" -> return verify2fa(b)
            path == "/api/auds/codelogin" -> {
                val acc = account(b.s("email")) ?: return err(404, "该邮箱未注册")
                if (!takeCode("login", acc.email, b.s("code"))) return err(400, "验证码错误或已过期")
                return signIn(acc)
            }
            path == "/api/auds/join" -> return join(b)
            path == "/api/auds/pass" -> {
                val acc = account(b.s("email")) ?: return err(404, "该邮箱未注册")
                passErr(b.s("pass"))?.let { return err(400, it) }
                if (!takeCode("reset", acc.email, b.s("code"))) return err(400, "验证码错误或已过期")
                acc.pass = b.s("pass")
                return signIn(acc)
            }
            path == "/api/appeals" -> {
                if (b.s("email").isBlank() || b.s("content").isBlank()) return err(400, "请填写邮箱和申诉内容")
                val a = obj("aid" to appeals.size + 1, "email" to b.s("email"), "content" to b.s("content"), "created_at" to now())
                appeals.add(a); out("[appeal] $a")
                return ok("aid" to a.get("aid"))
            }
        }
        val u = me ?: return err(401, "登录已失效", "expired" to false)
        return when {
            path == "/api/auds/me" -> me(u)
            path == "/api/auds/agree" -> { u.agreedVer = b.s("ver"); ok() }
            path == "/api/auds/chgpass" -> {
                if (u.realName.isBlank()) return needVerify()
                passErr(b.s("pass"))?.let { return err(400, it) }
                if (!takeCode("changepass", u.email, b.s("code"))) return err(400, "验证码错误或已过期")
                u.pass = b.s("pass")
                tokens.values.removeAll { it == u.email }
                signIn(u)
            }
            path == "/api/works" -> ok("list" to JsonArray().apply { works().forEach { add(workCard(it)) } })
            seg.size == 3 && seg[1] == "works" -> work(seg[2].toLongOrNull())?.let { workDetail(it, u) } ?: err(404, "作品不存在")
            seg.size == 4 && seg[1] == "works" && seg[3] == "notes" ->
                work(seg[2].toLongOrNull())?.let { if (m == "POST") postNote(it, u, b) else listNotes(it, u) } ?: err(404, "作品不存在")
            seg.size == 4 && seg[1] == "parts" && seg[3] == "chaps" -> {
                val p = parts().firstOrNull { it.first.l("pid") == seg[2].toLongOrNull() } ?: return err(404, "分部不存在")
                ok("list" to JsonArray().apply {
                    p.first.getAsJsonArray("chapters").forEach { c ->
                        add(chapterRow(c.asJsonObject, p.first, p.second, u))
                    }
                })
            }
            seg.size == 3 && seg[1] == "chaps" -> chapter(seg[2].toLongOrNull() ?: 0, u)
            seg.size == 3 && seg[1] == "notes" && m == "DELETE" -> {
                val n = notes.firstOrNull { it.l("nid") == seg[2].toLongOrNull() } ?: return err(404, "评论不存在")
                if (n.s("email") != u.email) return err(403, "只能删除自己发表的评论")
                notes.remove(n); ok()
            }
            path == "/api/notices" -> ok("list" to JsonArray().apply {
                cat.getAsJsonArray("notices").map { it.asJsonObject }.filter { it.l("nid") !in u.deleted }
                    .forEach { add(it.deepCopy().apply { addProperty("is_read", if (l("nid") in u.read) 1 else 0) }) }
            })
            path == "/api/notices/read" -> { u.read.add(b.l("nid")); ok() }
            path == "/api/notices/delete" -> { u.deleted.add(b.l("nid")); ok() }
            path == "/api/member/status" -> {
                val member = u.memberUntil > System.currentTimeMillis()
                ok("member" to member, "expires_at" to if (member) fmt(u.memberUntil) else "",
                    "plan_name" to if (member) "卡密会员" else "")
            }
            path == "/api/member/plans" -> ok("list" to cat.getAsJsonArray("plans"))
            path == "/api/member/orders" -> ok("list" to JsonArray().apply {
                cat.getAsJsonArray("orders").filter { it.asJsonObject.s("email") == u.email }.forEach { add(it) }
            })
            path == "/api/cards/redeem" -> redeem(u, b.s("card_key"))
            path == "/api/verify/state" -> ok(
                "verify_state" to if (u.realName.isBlank()) "none" else "verified",
                "real_name_masked" to u.realName.take(1).padEnd(u.realName.length, '*'))
            path == "/api/verify/submit" -> {
                val name = b.s("real_name").trim()
                if (name.isEmpty() || !idNoOk(b.s("id_no"))) return err(400, "姓名或身份证号校验未通过")
                u.realName = name
                ok("verify_state" to "verified")
            }
            else -> err(404, "接口不存在")
        }
    }

    // ---------------- version ----------------
    private fun version(code: Int) = ok(
        "need" to (code < app.get("latest_code").asInt),
        "force" to (code < app.get("min_code").asInt),
        "latest_ver" to app.s("latest_ver"),
        "update_note" to app.s("update_note"),
        "download_url" to "/dl/novelreader-${app.s("latest_ver")}.apk",
        "download_paused" to app.get("download_paused").asBoolean,
        "paused_msg" to app.s("paused_msg"))

    // ---------------- accounts ----------------
    private fun sendCode(b: JsonObject, me: Account?): Resp {
        val scene = b.s("scene")
        var email = b.s("email").trim().lowercase()
        var key = email
        when (scene) {
            "register" -> if (account(email) != null) return err(409, "该邮箱已注册")
            "login", "reset" -> if (account(email) == null) return err(404, "该邮箱未注册")
            "login2fa" -> {
                val c = challenges[b.s("challenge_id")] ?: return err(400, "验证已过期，请重新登录")
                email = c.first; key = b.s("challenge_id")
            }
            "changepass" -> {
                val u = me ?: return err(401, "登录已失效")
                if (email != u.email) return err(400, "请填写账号绑定的邮箱")
            }
            else -> return err(400, "未知场景")
        }
        val now = System.currentTimeMillis()
        if (now - (lastSent[email] ?: 0L) < 60_000) return err(429, "发送过于频繁")
        lastSent[email] = now
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes["$scene|$key"] = code
        out("[mail] to=$email scene=$scene code=$code")
        return ok()
    }

    private fun takeCode(scene: String, key: String, code: String): Boolean =
        code.isNotEmpty() && codes["$scene|$key"] == code && codes.remove("$scene|$key") != null

    private fun sign(b: JsonObject): Resp {
        val acc = account(b.s("email"))
        if (acc == null || acc.pass != b.s("pass")) return err(403, "邮箱或密码错误")
        if (blockOf(acc) == null && b.s("device_id") !in acc.devices) {
            val id = UUID.randomUUID().toString()
            challenges[id] = acc.email to b.s("device_id")
            return Resp(409, obj("err" to "新设备登录需邮箱验证", "challenge_id" to id))
        }
        return signIn(acc)
    }

    private fun verify2fa(b: JsonObject): Resp {
        val id = b.s("challenge_id")
        val c = challenges[id] ?: return err(400, "验证已过期，请重新登录")
        if (!takeCode("login2fa", id, b.s("code"))) return err(403, "验证码错误")
        challenges.remove(id)
        val acc = accounts.getValue(c.first)
        if (b.get("trust")?.asBoolean == true) acc.devices.add(c.second)
        return signIn(acc)
    }

    private fun join(b: JsonObject): Resp {
        val email = b.s("email").trim().lowercase()
        if (account(email) != null) return err(409, "该邮箱已注册")
        passErr(b.s("pass"))?.let { return err(400, it) }
        if (!takeCode("register", email, b.s("code"))) return err(400, "验证码错误或已过期")
        val acc = Account(email, b.s("pass"), JsonObject())
        acc.agreedVer = docs.s("ver")
        accounts[email] = acc
        return signIn(acc)
    }

    private fun passErr(p: String) =
        if (p.length in 8..32 && p.any { it.isLetter() } && p.any { it.isDigit() }) null else "密码需 8-32 位，且同时包含字母和数字"

    /** Remaining block of an account, or null once it has run out. */
    private fun blockOf(acc: Account): JsonObject? {
        val blk = acc.block ?: return null
        if (blk.s("permanent") == "true") return obj("permanent" to true, "reason" to blk.s("reason"))
        val remain = (epoch(blk.s("until")) - System.currentTimeMillis()) / 1000
        if (remain <= 0) return null
        return obj("permanent" to false, "until" to blk.s("until"), "remainSec" to remain, "reason" to blk.s("reason"))
    }

    private fun signIn(acc: Account): Resp {
        blockOf(acc)?.let { return Resp(403, obj("err" to "账号已被封禁", "block" to it)) }
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = acc.email
        return ok("token" to t, "email_masked" to masked(acc.email), "official" to acc.o.i("official"),
            "is_tester" to (acc.o.i("tester") == 1), "avatar" to acc.o.s("avatar"))
    }

    private fun me(u: Account): Resp {
        val r = obj("email_masked" to masked(u.email), "official" to u.o.i("official"), "docs_ver" to docs.s("ver"))
        blockOf(u)?.let {
            r.addProperty("blocked", true); r.addProperty("block_reason", it.s("reason"))
            r.addProperty("block_permanent", it.s("permanent") == "true")
            r.addProperty("block_until", it.s("until")); r.addProperty("block_remain_sec", it.l("remainSec"))
        }
        r.addProperty("need_reagree", u.agreedVer != docs.s("ver"))
        return Resp(200, r)
    }

    // ---------------- works ----------------
    private fun works() = cat.getAsJsonArray("works").map { it.asJsonObject }
    private fun work(wid: Long?) = works().firstOrNull { it.l("wid") == wid }
    private fun parts() = works().flatMap { w -> w.getAsJsonArray("parts").map { it.asJsonObject to w } }
    private fun chapters(w: JsonObject) = w.getAsJsonArray("parts").flatMap { p ->
        p.asJsonObject.getAsJsonArray("chapters").map { it.asJsonObject to p.asJsonObject }
    }

    private fun locked(p: JsonObject, w: JsonObject, u: Account) = p.s("access_mode") != "free" &&
        "part:${p.l("pid")}" !in u.grants && "work:${w.l("wid")}" !in u.grants

    private fun workCard(w: JsonObject): JsonObject {
        val modes = w.getAsJsonArray("parts").map { it.asJsonObject.s("access_mode") }.distinct()
        return obj("wid" to w.l("wid"), "title" to w.s("title"), "author" to w.s("author"), "intro" to w.s("intro"),
            "tags" to w.s("tags"), "cover_url" to w.s("cover_url"), "updated_at" to w.s("updated_at"),
            "official" to w.i("official"), "access_badge" to (modes.singleOrNull() ?: "mixed"),
            "word_count" to chapters(w).sumOf { it.first.s("chap_body").length })
    }

    private fun workDetail(w: JsonObject, u: Account) = Resp(200, workCard(w).apply {
        add("parts", JsonArray().apply {
            w.getAsJsonArray("parts").forEachIndexed { i, e ->
                val p = e.asJsonObject
                add(obj("pid" to p.l("pid"), "part_name" to p.s("part_name"), "part_no" to i + 1,
                    "access_mode" to p.s("access_mode"), "locked" to locked(p, w, u), "price_hint" to p.s("price_hint")))
            }
        })
    })

    private fun chapterRow(c: JsonObject, p: JsonObject, w: JsonObject, u: Account) =
        obj("cid" to c.l("cid"), "pid" to p.l("pid"), "chap_no" to c.i("chap_no"), "chap_title" to c.s("chap_title"),
            "part_name" to p.s("part_name"), "access_mode" to p.s("access_mode"), "locked" to locked(p, w, u))

    private fun chapter(cid: Long, u: Account): Resp {
        val w = works().firstOrNull { w -> chapters(w).any { it.first.l("cid") == cid } } ?: return err(404, "章节不存在")
        val list = chapters(w)
        val i = list.indexOfFirst { it.first.l("cid") == cid }
        val (c, p) = list[i]
        if (locked(p, w, u)) return Resp(403, obj("err" to "本章未解锁", "locked" to true,
            "access_mode" to p.s("access_mode"), "unlock_hint" to p.s("unlock_hint").ifBlank { "输入卡密即可解锁本卷" }))
        return Resp(200, chapterRow(c, p, w, u).apply {
            addProperty("wid", w.l("wid")); addProperty("chap_body", c.s("chap_body"))
            list.getOrNull(i - 1)?.let { add("prev", chapterRow(it.first, it.second, w, u)) }
            list.getOrNull(i + 1)?.let { add("next", chapterRow(it.first, it.second, w, u)) }
            addProperty("at_first", i == 0); addProperty("at_last", i == list.size - 1)
        })
    }

    // ---------------- notes ----------------
    private fun listNotes(w: JsonObject, u: Account) = ok("work_official" to (w.i("official") == 1), "list" to JsonArray().apply {
        notes.filter { it.l("wid") == w.l("wid") }.forEach { n ->
            val by = accounts[n.s("email")]
            add(n.deepCopy().apply {
                remove("email")
                addProperty("nickname", by?.nickname ?: "书友"); addProperty("avatar", by?.o?.s("avatar") ?: "")
                addProperty("official", by?.o?.i("official") == 1); addProperty("tester", by?.o?.i("tester") == 1)
                addProperty("mine", n.s("email") == u.email)
            })
        }
    })

    private fun postNote(w: JsonObject, u: Account, b: JsonObject): Resp {
        if (u.realName.isBlank()) return needVerify()
        if (w.i("official") == 1 && u.o.i("official") == 1) return err(403, "官方作品不接受官方账号评论")
        val text = b.s("note_body").trim()
        if (text.isEmpty() || text.length > 500) return err(400, "评论内容需为 1-500 字")
        val parent = b.l("parent_nid")
        if (parent > 0 && notes.none { it.l("nid") == parent && it.l("wid") == w.l("wid") }) return err(400, "回复的评论不存在")
        val nid = (notes.maxOfOrNull { it.l("nid") } ?: 0) + 1
        notes.add(obj("nid" to nid, "wid" to w.l("wid"), "email" to u.email, "note_body" to text,
            "parent_nid" to parent, "created_at" to now()))
        return ok("nid" to nid, "pending" to false)
    }

    private fun needVerify() = err(403, "发表评论前需完成实名验证", "code" to "NEED_VERIFY")

    // ---------------- cards ----------------
    private fun redeem(u: Account, key: String): Resp {
        val card = cat.getAsJsonArray("cards").map { it.asJsonObject }.firstOrNull { it.s("key") == key }
            ?: return err(400, "卡密无效")
        if (!usedCards.add(key)) return err(400, "卡密已被使用")
        return when (val type = card.s("type")) {
            "member" -> {
                u.memberUntil = maxOf(u.memberUntil, System.currentTimeMillis()) + card.l("days") * 86_400_000
                ok("type" to type, "days" to card.i("days"))
            }
            "coin" -> { u.coins += card.i("coin"); ok("type" to type, "coins" to obj("coin" to card.i("coin"), "balance" to u.coins)) }
            else -> {
                u.grants.add("$type:${card.l("ref")}")
                val name = if (type == "work") work(card.l("ref"))?.s("title")
                    else parts().firstOrNull { it.first.l("pid") == card.l("ref") }?.first?.s("part_name")
                ok("type" to type, "scope_name" to (name ?: ""))
            }
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        private val ZONE = ZoneId.systemDefault()
        fun now(): String = LocalDateTime.now().format(TIME)
        fun fmt(ms: Long): String = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZONE).format(TIME).replace("T", " ")
        fun epoch(s: String): Long = try { LocalDateTime.parse(s, TIME).atZone(ZONE).toInstant().toEpochMilli() } catch (_: Exception) { 0L }
        fun masked(e: String) = e.substringBefore("@").take(2) + "***@" + e.substringAfter("@")

        /** GB 11643: 17 digits weighted, sum mod 11 picks the check character. */
        fun idNoOk(id: String): Boolean {
            val s = id.trim().uppercase()
            if (!Regex("^\\d{17}[\\dX]$").matches(s)) return false
            val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
            val sum = (0 until 17).sumOf { (s[it] - '0') * w[it] }
            return "10X98765432"[sum % 11] == s[17]
        }

        fun JsonObject.s(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
        fun JsonObject.l(k: String): Long = get(k)?.takeUnless { it.isJsonNull }?.asLong ?: 0L
        fun JsonObject.i(k: String): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0

        fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply {
            for ((k, v) in kv) when (v) {
                is JsonElement -> add(k, v)
                is Boolean -> addProperty(k, v)
                is Number -> addProperty(k, v)
                null -> {}
                else -> addProperty(k, v.toString())
            }
        }

        fun ok(vararg kv: Pair<String, Any?>) = Resp(200, obj("ok" to true, *kv))
        fun err(code: Int, msg: String, vararg kv: Pair<String, Any?>) = Resp(code, obj("err" to msg, *kv))
    }
}

/** Starts the stand-in alone on the port given (default 8765) and keeps it running. */
fun main(args: Array<String>) {
    val base = Backend().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("backend stand-in listening at $base")
}
