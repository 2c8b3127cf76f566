/*
 * Maps loosely typed Gson JSON into immutable Kotlin data classes for works, parts, chapters,
 * chapter bodies, comments, grants and notices. The private extension readers never throw: a
 * missing key, a JSON null or a value that cannot be converted yields the caller's default. The
 * public parse functions build on them. Array parsers skip non-object elements and return an empty
 * list for a null array. Object parsers read each field through the readers, so a malformed record
 * degrades to default fields and does not abort the page.
 */
package com.gm.novelreader

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 数据模型与解析器。
 *
 * 解析统一走防御式 helper（getString/getLong/getInt/getBool/arr），缺字段或类型不符时一律给默认值，
 * 单条记录解析失败不影响整页。
 */
object Models {

    // ---------- 基础字段安全读取 ----------

    private fun JsonObject.getString(key: String, def: String = ""): String {
        return try {
            // `get` returns null for an absent key, and the elvis returns early, so absent and
            // JSON null both give def. A present empty string is returned as "", not def.
            val el = get(key) ?: return def
            // A numeric primitive comes back as its text (42 gives "42"). Values Gson cannot
            // render as a string throw into the catch and fall back to def.
            if (el.isJsonNull) def else el.asString
        } catch (e: Exception) {
            def
        }
    }

    private fun JsonObject.getLong(key: String, def: Long = 0): Long {
        return try {
            val el = get(key) ?: return def
            // A numeric string converts too ("123" gives 123L). A non-numeric string such as "abc"
            // throws and falls back to def.
            if (el.isJsonNull) def else el.asLong
        } catch (e: Exception) {
            def
        }
    }

    private fun JsonObject.getInt(key: String, def: Int = 0): Int {
        return try {
            val el = get(key) ?: return def
            // Same contract as getLong but with Int. A string such as "7" parses to 7, and
            // anything unparseable returns def.
            if (el.isJsonNull) def else el.asInt
        } catch (e: Exception) {
            def
        }
    }

    /** 同时兼容 true/1/"1"/"true" 等多种布尔表达 */
    private fun JsonObject.getBool(key: String, def: Boolean = false): Boolean {
        return try {
            // Missing and JSON null return def. A present primitive is always decided by the
            // branches below and never by def.
            val el = get(key) ?: return def
            if (el.isJsonNull) return def
            if (el.isJsonPrimitive) {
                val p = el.asJsonPrimitive
                if (p.isBoolean) return p.asBoolean
                // Any nonzero number counts as true: 2 gives true and 0 gives false.
                if (p.isNumber) return p.asInt != 0
                val s = p.asString
                // Any other string gives false, not def. "yes" returns false even when the caller
                // passed def = true.
                return s == "1" || s.equals("true", ignoreCase = true)
            }
            // Objects and arrays are not primitives, so they get def.
            def
        } catch (e: Exception) {
            def
        }
    }

    /**
     * The receiver is nullable so calls can chain on a possibly null object. A missing key or a
     * non-array value gives null, which callers treat the same as an absent list.
     */
    private fun JsonObject?.arr(key: String): JsonArray? {
        if (this == null) return null
        return try {
            get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        } catch (e: Exception) {
            null
        }
    }

    // ---------- 实体 ----------

    /** 作品卡片 */
    data class Work(
        val wid: Long = 0,
        val title: String = "",
        val author: String = "",
        val intro: String = "",
        val tags: String = "",
        val cover_url: String = "",
        val word_count: Long = 0,
        val updated_at: String = "",
        val access_badge: String = "free",
        val official: Int = 0
    )

    /** 作品的单个分部 */
    data class Part(
        val pid: Long = 0,
        val part_name: String = "",
        val part_no: Int = 0,
        val access_mode: String = "free",
        val locked: Boolean = true,
        val price_hint: String = ""
    )

    /** 作品详情：作品信息 + 分部列表 */
    data class WorkDetail(
        val wid: Long = 0,
        val title: String = "",
        val author: String = "",
        val intro: String = "",
        val tags: String = "",
        val cover_url: String = "",
        val word_count: Long = 0,
        val updated_at: String = "",
        val access_badge: String = "mixed",
        val official: Int = 0,
        val parts: List<Part> = emptyList()
    )

    /** 章节目录条目 */
    data class Chapter(
        val cid: Long = 0,
        val chap_no: Int = 0,
        val title: String = "",
        val access_mode: String = "free",
        val locked: Boolean = true
    )

    /** 上一章/下一章导航节点（不带正文） */
    data class NavChapter(
        val cid: Long = 0,
        val pid: Long = 0,
        val chap_no: Int = 0,
        val title: String = "",
        val part_name: String = "",
        val access_mode: String = "free",
        val locked: Boolean = true
    )

    /** 章节详情 */
    data class ChapterBody(
        val cid: Long = 0,
        val pid: Long = 0,
        val wid: Long = 0,
        val chap_no: Int = 0,
        val title: String = "",
        val body: String = "",
        val prev: NavChapter? = null,
        val next: NavChapter? = null,
        val atFirst: Boolean = false,
        val atLast: Boolean = false
    )

    /** 评论/手记 */
    data class Comment(
        val nid: Long = 0,
        val cid: Long = 0,
        val nickname: String = "书友",
        val note_body: String = "",
        val created_at: String = "",
        val parent_nid: Long = 0,
        val avatar: String = "",
        val official: Boolean = false,
        val tester: Boolean = false,
        val mine: Boolean = false
    )

    /** 权益凭证 */
    data class Grant(
        val scope_type: String = "",
        val scope_ref: Long = 0,
        val source: String = "",
        val granted_at: String = ""
    )

    // ---------- 消息 ----------

    /** 站内信 */
    data class Notice(
        val nid: Long = 0,
        val title: String = "",
        val body: String = "",
        val type: String = "system",
        val ref_id: Long = 0,
        val is_read: Int = 0,
        val pinned: Int = 0,
        val created_at: String = ""
    )

    // ---------- 批量解析入口 ----------

    /** 作品数组 → List<Work> */
    fun parseWorks(works: JsonArray?): List<Work> {
        val result = ArrayList<Work>()
        // A null array leaves the result empty. Elements that are not objects, such as numbers or
        // nulls inside the array, are skipped, and the order of the rest is kept.
        works?.forEach { el ->
            if (el.isJsonObject) {
                val o = el.asJsonObject
                result.add(
                    Work(
                        wid = o.getLong("wid"),
                        title = o.getString("title"),
                        author = o.getString("author"),
                        intro = o.getString("intro"),
                        tags = o.getString("tags"),
                        cover_url = o.getString("cover_url"),
                        word_count = o.getLong("word_count"),
                        updated_at = o.getString("updated_at"),
                        access_badge = o.getString("access_badge", "free"),
                        official = o.getInt("official")
                    )
                )
            }
        }
        // Returned as an ArrayList typed as List. Callers get a fresh list on every call.
        return result
    }

    /** 作品详情对象 → WorkDetail；对象为空时返回 null */
    fun parseWorkDetail(o: JsonObject?): WorkDetail? {
        // Unlike parseChapterBody, a null object yields null here. This lets callers tell "no
        // detail" apart from a zero-filled record.
        if (o == null) return null
        val parts = ArrayList<Part>()
        // A missing or non-array "parts" leaves parts empty, and the work is still returned.
        o.arr("parts")?.forEach { el ->
            if (el.isJsonObject) {
                val p = el.asJsonObject
                parts.add(
                    Part(
                        pid = p.getLong("pid"),
                        part_name = p.getString("part_name"),
                        part_no = p.getInt("part_no"),
                        access_mode = p.getString("access_mode", "free"),
                        locked = p.getBool("locked", true),
                        price_hint = p.getString("price_hint")
                    )
                )
            }
        }
        // The access_badge default here is "mixed", while parseWorks defaults the same key to
        // "free".
        return WorkDetail(
            wid = o.getLong("wid"),
            title = o.getString("title"),
            author = o.getString("author"),
            intro = o.getString("intro"),
            tags = o.getString("tags"),
            cover_url = o.getString("cover_url"),
            word_count = o.getLong("word_count"),
            updated_at = o.getString("updated_at"),
            access_badge = o.getString("access_badge", "mixed"),
            official = o.getInt("official"),
            parts = parts
        )
    }

    /** 章节数组 → List<Chapter> */
    fun parseChapters(chapters: JsonArray?): List<Chapter> {
        val result = ArrayList<Chapter>()
        chapters?.forEach { el ->
            if (el.isJsonObject) {
                val o = el.asJsonObject
                result.add(
                    Chapter(
                        cid = o.getLong("cid"),
                        chap_no = o.getInt("chap_no"),
                        title = o.getString("chap_title"),
                        access_mode = o.getString("access_mode", "free"),
                        locked = o.getBool("locked", true)
                    )
                )
            }
        }
        return result
    }

    /** 章节详情对象 → ChapterBody；对象为空时返回全默认值 */
    fun parseChapterBody(o: JsonObject?): ChapterBody {
        // A null object returns all defaults (cid 0, empty body, no prev/next). Callers cannot
        // distinguish it from a record whose fields were all missing.
        if (o == null) return ChapterBody()
        return ChapterBody(
            cid = o.getLong("cid"),
            pid = o.getLong("pid"),
            wid = o.getLong("wid"),
            chap_no = o.getInt("chap_no"),
            title = o.getString("chap_title"),
            body = o.getString("chap_body"),
            prev = navChapter(o.get("prev")),
            next = navChapter(o.get("next")),
            atFirst = o.getBool("at_first"),
            atLast = o.getBool("at_last")
        )
    }

    /**
     * Returns null unless the element is a JSON object. Its defaults differ from the NavChapter
     * constructor's: for {"cid":5}, access_mode becomes "" and locked becomes false, because
     * getString and getBool use their own defaults here instead of "free" and true.
     */
    private fun navChapter(e: JsonElement?): NavChapter? {
        if (e == null || !e.isJsonObject) return null
        val o = e.asJsonObject
        return NavChapter(
            cid = o.getLong("cid"),
            pid = o.getLong("pid"),
            chap_no = o.getInt("chap_no"),
            title = o.getString("chap_title"),
            part_name = o.getString("part_name"),
            access_mode = o.getString("access_mode"),
            locked = o.getBool("locked")
        )
    }

    /** 评论数组 → List<Comment> */
    fun parseComments(comments: JsonArray?): List<Comment> {
        val result = ArrayList<Comment>()
        // Comments are flattened in array order. Threading is only expressed through parent_nid,
        // which is 0 when absent.
        comments?.forEach { el ->
            if (el.isJsonObject) {
                val o = el.asJsonObject
                result.add(
                    Comment(
                        nid = o.getLong("nid"),
                        cid = o.getLong("cid"),
                        nickname = o.getString("nickname", "书友"),
                        note_body = o.getString("note_body"),
                        created_at = o.getString("created_at"),
                        parent_nid = o.getLong("parent_nid"),
                        avatar = o.getString("avatar"),
                        official = o.getBool("official"),
                        tester = o.getBool("tester"),
                        mine = o.getBool("mine")
                    )
                )
            }
        }
        return result
    }

    /** 权益数组 → List<Grant> */
    fun parseGrants(grants: JsonArray?): List<Grant> {
        val result = ArrayList<Grant>()
        // Every Grant field falls back to "" or 0. A grant object with no keys still produces an
        // entry with scope_type "" and scope_ref 0.
        grants?.forEach { el ->
            if (el.isJsonObject) {
                val o = el.asJsonObject
                result.add(
                    Grant(
                        scope_type = o.getString("scope_type"),
                        scope_ref = o.getLong("scope_ref"),
                        source = o.getString("source"),
                        granted_at = o.getString("granted_at")
                    )
                )
            }
        }
        return result
    }

    /** 站内信数组 → List<Notice> */
    fun parseNotices(notices: JsonArray?): List<Notice> {
        val result = ArrayList<Notice>()
        // Non-object elements are dropped, and a null array gives an empty list.
        notices?.forEach { el ->
            if (el.isJsonObject) {
                val o = el.asJsonObject
                result.add(
                    Notice(
                        nid = o.getLong("nid"),
                        title = o.getString("title"),
                        body = o.getString("body"),
                        type = o.getString("type", "system"),
                        ref_id = o.getLong("ref_id"),
                        is_read = o.getInt("is_read"),
                        pinned = o.getInt("pinned"),
                        created_at = o.getString("created_at")
                    )
                )
            }
        }
        return result
    }
}
