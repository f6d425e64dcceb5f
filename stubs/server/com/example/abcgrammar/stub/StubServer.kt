/*
 * Stand-in for the app's backend, for tests and local runs only; it is not the real server. It answers
 * the calls of the app's Retrofit interfaces (ApiService, CommentApiService, PhoneticService) on
 * 127.0.0.1 with a free port. Users, tokens, comments, likes, voice files, avatars, uploaded study
 * records and unread replies live in memory; the read-only content (phonetic symbols, quiz, words,
 * grammar, collocations, VIP plans) comes from stubs/server/data.json. Audio is a tone made in code.
 */
package com.example.abcgrammar.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin

/**
 * Serves an HTTP API on 127.0.0.1. The first call to start creates one HttpServer on a free port,
 * and later calls return the same base URL; reset empties the in-memory users, tokens, comments,
 * files and study records. Each request goes through handle, which parses it into a Req, runs
 * route under the object's lock, and turns any exception into a 500 reply. Because reset holds the
 * same lock, the shared maps and seq are touched by one caller at a time. route refuses needUser
 * paths without a known token, then dispatches on the path, taking read-only content from
 * data.json, which is loaded on first use relative to the working directory.
 */
object StubServer {
    private val gson = Gson()
    private val UTF8 = Charsets.UTF_8
    private val LATIN1 = Charsets.ISO_8859_1
    private var server: HttpServer? = null
    private var baseUrl = ""

    private val data: JsonObject by lazy {
        gson.fromJson(File(System.getProperty("user.dir"), "stubs/server/data.json").readText(UTF8), JsonObject::class.java)
    }

    private class User(val id: Int, val account: String, var password: String, var nickname: String, var avatar: String = "")

    /** parentId is 0 for a top-level comment; unread marks a reply its root's author has not seen yet. */
    private class Comment(
        val id: Int, val targetType: Int, val targetId: Int, val parentId: Int, val userId: Int,
        val content: String, val time: String, val voiceUrl: String?, val voiceDuration: Int,
        val replyToUserId: Int, var unread: Boolean, val likes: MutableSet<Int> = mutableSetOf()
    )

    private class Reply(val code: Int, val type: String, val bytes: ByteArray)

    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val comments = mutableListOf<Comment>()
    /** Uploaded files by their served path, and who uploaded each. */
    private val files = HashMap<String, ByteArray>()
    private val fileOwner = HashMap<String, Int>()
    /** Each user's last uploaded study records. */
    private val stats = HashMap<Int, JsonObject>()
    private var seq = 0

    /** Starts the server once per JVM and returns its base URL, "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { handle(it) }
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}/"
        }
        return baseUrl
    }

    /** Clears all in-memory state: users, tokens, comments, likes, files, study records, unread. */
    @Synchronized
    fun reset() {
        users.clear(); tokens.clear(); comments.clear(); files.clear(); fileOwner.clear(); stats.clear()
        seq = 0
    }

    /** One request, parsed: path, query, form fields, multipart parts and the user its token names. */
    private class Req(ex: HttpExchange) {
        val path: String = ex.requestURI.path.trimStart('/')
        val query = parseForm(ex.requestURI.rawQuery)
        val body: ByteArray = ex.requestBody.readBytes()
        private val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, UTF8)) else emptyMap()
        val parts = if (type.startsWith("multipart/")) parseMultipart(body, type) else emptyMap()
        val user: User? = ex.requestHeaders.getFirst("token")?.let { tokens[it] }?.let { users[it] }

        fun str(name: String): String? = query[name] ?: form[name] ?: parts[name]?.let { String(it, UTF8) }
        fun int(name: String): Int? = str(name)?.toIntOrNull()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(Req(ex)) }
        } catch (e: Exception) {
            Reply(500, "text/plain; charset=utf-8", e.toString().toByteArray(UTF8))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    private fun json(value: Any?) = Reply(200, "application/json; charset=utf-8", gson.toJson(value).toByteArray(UTF8))
    private fun ok(vararg fields: Pair<String, Any?>) = json(linkedMapOf("status" to "success", *fields))
    private fun fail(message: String, vararg fields: Pair<String, Any?>) =
        json(linkedMapOf("status" to "fail", "message" to message, *fields))
    private fun notFound() = Reply(404, "text/plain; charset=utf-8", "not found".toByteArray(UTF8))

    /** Paths that act for a user: without a valid token they are refused. */
    private val needUser = setOf(
        "user/nickname", "user/avatar", "user/delete", "stats/upload", "stats/restore",
        "comment/post", "comment/voice", "comment/like", "comment/delete", "comment/unread", "comment/mine"
    )

    private fun route(r: Req): Reply {
        val u = r.user
        if (r.path in needUser && u == null) return fail("请先登录")
        return when (r.path) {
            "user/login" -> login(r.str("account") ?: "", r.str("password") ?: "")
            "user/register" -> register(r.str("account") ?: "", r.str("password") ?: "")
            "user/resetPassword" -> {
                val user = users.values.find { it.account == r.str("account") } ?: return fail("账号不存在")
                val password = r.str("password") ?: ""
                if (password.isBlank()) return fail("密码不能为空")
                user.password = password
                ok()
            }
            "user/nickname" -> {
                val nickname = r.str("nickname")?.trim() ?: ""
                if (nickname.isEmpty()) return fail("昵称不能为空")
                u!!.nickname = nickname
                ok()
            }
            "user/avatar" -> {
                val bytes = r.parts["file"] ?: return fail("缺少图片")
                val url = "files/avatar/${++seq}.png"
                files.remove(u!!.avatar); fileOwner.remove(u.avatar)
                files[url] = bytes; fileOwner[url] = u.id
                u.avatar = url
                ok("url" to url)
            }
            "user/delete" -> {
                val id = u!!.id
                users.remove(id)
                tokens.values.removeAll { it == id }
                removeComments { it.userId == id }
                comments.forEach { it.likes.remove(id) }
                fileOwner.filterValues { it == id }.keys.forEach { files.remove(it); fileOwner.remove(it) }
                stats.remove(id)
                ok()
            }
            "stats/upload" -> {
                stats[u!!.id] = gson.fromJson(String(r.body, UTF8), JsonObject::class.java)
                ok()
            }
            "stats/restore" -> stats[u!!.id]?.let { ok("data" to it) } ?: fail("暂无记录")
            "stats/rank" -> ok("items" to stats.entries
                .map { (id, s) -> id to ((s.getAsJsonObject("timer")?.get("totalStayTime")?.asLong ?: 0L) / 1000).toInt() }
                .sortedByDescending { it.second }
                .map { (id, secs) -> linkedMapOf("userId" to id, "nickname" to users[id]?.nickname, "totalSeconds" to secs) })
            "vip/info" -> {
                val vip = data.getAsJsonObject("vip")
                // A purchase check: the stand-in never grants VIP.
                ok("data" to linkedMapOf("isVip" to false, "expireTime" to null, "remainDays" to 0,
                    "plans" to vip.get("plans"), "purchase" to vip.get("purchase")))
            }
            "vip/redeem" -> json(linkedMapOf("status" to "fail", "data" to linkedMapOf("isVip" to false, "errorMessage" to "兑换码无效")))
            "comment/post" -> addComment(u!!, r, r.str("content") ?: "", null, 0)
            "comment/voice" -> addComment(u!!, r, r.str("content") ?: "", r.parts["file"] ?: return fail("缺少语音"), r.int("duration") ?: 0)
            "comment/like" -> {
                val c = comments.find { it.id == r.int("commentId") } ?: return fail("评论不存在")
                val liked = c.likes.add(u!!.id) || !c.likes.remove(u.id)
                ok("data" to linkedMapOf("liked" to liked, "likeCount" to c.likes.size))
            }
            "comment/delete" -> {
                val c = comments.find { it.id == r.int("commentId") } ?: return fail("评论不存在")
                if (c.userId != u!!.id) return fail("只能删除自己的评论")
                removeComments { it.id == c.id }
                ok()
            }
            "comment/count" -> ok("data" to comments.count { it.targetType == r.int("targetType") && it.targetId == r.int("targetId") })
            "comment/unread" -> ok("data" to comments.count { it.unread && rootOf(it)?.userId == u!!.id })
            "comment/mine" -> {
                val mine = comments.filter { it.userId == u!!.id }
                val ids = mine.map { it.id }.toSet()
                comments.filter { it.parentId in ids }.forEach { it.unread = false }
                ok("items" to mine.reversed().map {
                    linkedMapOf("id" to it.id, "content" to it.content, "targetType" to it.targetType,
                        "targetId" to it.targetId, "targetTitle" to targetTitle(rootOf(it) ?: it))
                })
            }
            "comment/list" -> ok("data" to mapOf("list" to threads(r)))
            "comment/target" -> ok("data" to threads(r))
            "phonetic/primary" -> ok("items" to data.getAsJsonArray("symbols").map { symbol(it.asJsonObject) })
            "phonetic/questions" -> {
                val ids = data.getAsJsonArray("questions").map { it.asInt }
                json(data.getAsJsonArray("symbols").map { it.asJsonObject }.filter { it.get("id").asInt in ids }.map { symbol(it) })
            }
            "word/book" -> ok("items" to data.getAsJsonArray("words").filter { it.asJsonObject.get("bookId").asInt == r.int("id") })
            "word/search" -> {
                val prefix = r.str("prefix") ?: ""
                ok("items" to data.getAsJsonArray("words").filter { it.asJsonObject.get("word").asString.startsWith(prefix, ignoreCase = true) })
            }
            "grammar/list" -> ok("items" to data.getAsJsonArray("grammar").map {
                linkedMapOf("id" to it.asJsonObject.get("id").asInt, "title" to it.asJsonObject.get("title").asString)
            })
            "grammar/detail" -> data.getAsJsonArray("grammar").find { it.asJsonObject.get("id").asInt == r.int("id") }
                ?.let { ok("data" to it) } ?: fail("语法不存在")
            "collocation/book" -> ok("items" to data.getAsJsonArray("collocations").map { it.asJsonObject }
                .filter { it.get("book").asInt == r.int("book") }
                .map { c -> c.deepCopy().also { it.remove("book") } })
            "page/agreement" -> page("用户协议", "使用本应用即表示您同意遵守本协议。请勿发布违法或侵犯他人权益的内容。")
            "page/privacy" -> page("隐私政策", "我们仅保存您的账号、昵称、头像、评论和学习记录，用于提供学习与同步服务，不会出售给第三方。")
            "audio/phonetic" -> wav(r.int("wordId") ?: 0)
            else -> when {
                r.path.startsWith("audio/symbol/") && r.path.endsWith(".wav") ->
                    r.path.removePrefix("audio/symbol/").removeSuffix(".wav").toIntOrNull()?.let { wav(it) } ?: notFound()
                files.containsKey(r.path) ->
                    Reply(200, if (r.path.endsWith(".png")) "image/png" else "audio/mp4", files.getValue(r.path))
                else -> notFound()
            }
        }
    }

    private fun login(account: String, password: String): Reply {
        val user = users.values.find { it.account == account } ?: return fail("账号不存在")
        if (user.password != password) return fail("密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok("data" to linkedMapOf("userId" to user.id, "token" to token, "nickname" to user.nickname,
            "avatar" to user.avatar, "vipSource" to "", "vipExpireTime" to ""))
    }

    private fun register(account: String, password: String): Reply {
        if (account.isBlank() || password.isBlank()) return fail("账号和密码不能为空")
        if (users.values.any { it.account == account }) return fail("账号已存在")
        val id = ++seq
        users[id] = User(id, account, password, account)
        return ok()
    }

    /**
     * Adds a text or voice comment on (targetType, targetId). With rootId > 0 it is a reply under that
     * top-level comment, unread for the root's author when someone else wrote it.
     */
    private fun addComment(u: User, r: Req, content: String, voice: ByteArray?, duration: Int): Reply {
        val type = r.int("targetType") ?: return fail("缺少评论对象")
        val target = r.int("targetId") ?: return fail("缺少评论对象")
        if (voice == null && content.isBlank()) return fail("评论内容不能为空")
        val rootId = r.int("rootId") ?: 0
        val root = if (rootId > 0) (comments.find { it.id == rootId && it.parentId == 0 } ?: return fail("评论不存在")) else null
        val id = ++seq
        val voiceUrl = voice?.let { bytes -> "files/voice/$id.m4a".also { files[it] = bytes; fileOwner[it] = u.id } }
        comments += Comment(id, type, target, root?.id ?: 0, u.id, content,
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()), voiceUrl, if (voice == null) 0 else duration,
            r.int("replyToUserId") ?: 0, unread = root != null && root.userId != u.id)
        return ok()
    }

    /** Removes the matching comments, the replies under them and their voice files. */
    private fun removeComments(match: (Comment) -> Boolean) {
        val ids = comments.filter(match).map { it.id }.toSet()
        val gone = comments.filter { it.id in ids || it.parentId in ids }
        gone.mapNotNull { it.voiceUrl }.forEach { files.remove(it); fileOwner.remove(it) }
        comments.removeAll(gone)
    }

    private fun rootOf(c: Comment): Comment? = if (c.parentId == 0) null else comments.find { it.id == c.parentId }

    /** What c was left on, as the app names it: 1 the word, 2 the collocation's prototype, 3 the phonetic symbol. */
    private fun targetTitle(c: Comment): String {
        val (items, key, field) = when (c.targetType) {
            1 -> Triple(data.getAsJsonArray("words").map { it.asJsonObject }, "targetId", "word")
            2 -> Triple(data.getAsJsonArray("collocations").map { it.asJsonObject }, "id", "prototype")
            3 -> Triple(data.getAsJsonArray("symbols").map { symbol(it.asJsonObject) }, "targetId", "symbol")
            else -> return ""
        }
        return items.find { it.get(key).asInt == c.targetId }?.get(field)?.asString ?: ""
    }

    /** The target's top-level comments, newest first, each with its replies oldest first. */
    private fun threads(r: Req): List<Map<String, Any?>> = comments
        .filter { it.parentId == 0 && it.targetType == r.int("targetType") && it.targetId == r.int("targetId") }
        .reversed().map { item(it, r.user, true) }

    private fun item(c: Comment, viewer: User?, top: Boolean): Map<String, Any?> {
        val author = users[c.userId]
        return linkedMapOf(
            "id" to c.id, "parentId" to c.parentId, "userId" to c.userId, "nickname" to author?.nickname,
            "avatarUrl" to (author?.avatar ?: ""), "content" to c.content, "time" to c.time,
            "voiceUrl" to c.voiceUrl, "voiceDuration" to c.voiceDuration, "likeCount" to c.likes.size,
            "liked" to (viewer != null && viewer.id in c.likes), "own" to (viewer?.id == c.userId),
            "replyToNickname" to users[c.replyToUserId]?.nickname,
            "replies" to if (top) comments.filter { it.parentId == c.id }.map { item(it, viewer, false) } else null
        )
    }

    /** A symbol from data.json with its targetId (300 + id) and the audio paths this server answers. */
    private fun symbol(s: JsonObject): JsonObject {
        val id = s.get("id").asInt
        val wordId = s.get("wordId")?.takeIf { !it.isJsonNull }?.asInt
        return s.deepCopy().apply {
            addProperty("targetId", 300 + id)
            addProperty("audioUrl", "audio/symbol/$id.wav")
            addProperty("exampleAudioUrl", wordId?.let { "audio/phonetic?wordId=$it&type=us" })
            addProperty("djAudioUrl", "audio/symbol/$id.wav")
            addProperty("kkAudioUrl", if (s.get("kkSymbol").isJsonNull) null else "audio/symbol/$id.wav")
            addProperty("usAudioUrl", wordId?.let { "audio/phonetic?wordId=$it&type=us" })
        }
    }

    private fun page(title: String, text: String) = Reply(200, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>"
            .toByteArray(UTF8))

    /** A 0.3 s sine tone, 8 kHz mono 16-bit WAV; the pitch follows n. */
    private fun wav(n: Int): Reply {
        val rate = 8000
        val samples = rate * 3 / 10
        val freq = 300.0 + 40 * (n % 20)
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(LATIN1)).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray(LATIN1))
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray(LATIN1)).putInt(samples * 2)
        for (i in 0 until samples) buf.putShort((sin(2 * PI * freq * i / rate) * 8000).toInt().toShort())
        return Reply(200, "audio/wav", buf.array())
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /**
     * Splits a multipart/form-data body on its boundary into name -> bytes. The body is read as
     * ISO-8859-1, which maps each byte to one char, so the parts go back to bytes unchanged.
     */
    private fun parseMultipart(body: ByteArray, type: String): Map<String, ByteArray> {
        val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"', ' ')
        val text = String(body, LATIN1)
        val parts = HashMap<String, ByteArray>()
        for (chunk in text.split(boundary).drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            parts[name] = content.toByteArray(LATIN1)
        }
        return parts
    }
}
