// Stand-in for the app's own vault HTTP service, for local runs and tests.
// In memory, JDK HttpServer + org.json only; it serves exactly the calls TotpApiClient makes.
package com.qualetix.totp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VaultServiceStub private constructor(private val server: HttpServer, private val log: Boolean) {
    val baseUrl = "http://127.0.0.1:${server.address.port}/api"

    private class Fail(val status: Int, message: String) : Exception(message)
    private class Raw(val type: String, val bytes: ByteArray)
    private class Account(val email: String, var passwordHash: String?, var verified: Boolean) {
        var pro = false
        var proUntil: String? = null
        val items = LinkedHashMap<String, JSONObject>()
        var orderIds: List<String> = emptyList()
        var orderVersion = 0
        var orderUpdatedAt: String? = null
    }
    private class Session(val account: Account, val access: String, val refresh: String, var expired: Boolean = false)

    private val accounts = HashMap<String, Account>()
    private val sessions = ArrayList<Session>()
    private val codes = HashMap<String, String>() // "purpose:email" -> pending code
    private val outbox = HashMap<String, String>() // email -> last code sent
    private val handoffs = HashMap<String, Instant>()
    private val random = SecureRandom()
    private val guides: String = VaultServiceStub::class.java.getResourceAsStream("guides.json")
        ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: """{"guides":[]}"""
    private val png: ByteArray by lazy {
        val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 320, 180, IntArray(320 * 180) { 0x3F51B5 }, 0, 320)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun stop() = server.stop(0)

    // ---- test hooks ----
    @Synchronized fun lastCode(email: String): String? = outbox[norm(email)]

    @Synchronized fun setPro(email: String, until: String?, isPro: Boolean = true) {
        val account = accounts[norm(email)] ?: error("No account $email")
        account.pro = isPro
        account.proUntil = until
    }

    @Synchronized fun expireAccessTokens(email: String) =
        sessions.filter { it.account.email == norm(email) }.forEach { it.expired = true }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        val json = "application/json; charset=utf-8"
        val (status, type, bytes) = try {
            val path = ex.requestURI.rawPath.removePrefix("/api").trim('/').split('/')
                .map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = String(ex.requestBody.readBytes(), Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val auth = ex.requestHeaders.getFirst("Authorization")
            when (val out = synchronized(this) { route(ex.requestMethod, path, query, body, auth) }) {
                null -> Triple(204, null, ByteArray(0))
                is Raw -> Triple(200, out.type, out.bytes)
                else -> Triple(200, json, out.toString().toByteArray())
            }
        } catch (e: Exception) {
            val status = when (e) {
                is Fail -> e.status
                is JSONException, is IllegalArgumentException, is java.time.DateTimeException -> 400
                else -> 500
            }
            Triple(status, json, JSONObject().put("message", e.message ?: "Bad request.").toString().toByteArray())
        }
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, b: JSONObject, auth: String?): Any? {
        val key = when {
            p.size == 3 && p[0] == "vault" && p[1] == "items" -> "$method vault/items/*"
            p.size == 2 && p[0] == "checkout" -> "$method checkout/*"
            p.size == 3 && p[0] == "guides" && p[1] == "images" -> "$method guides/images/*"
            else -> "$method ${p.joinToString("/")}"
        }
        return when (key) {
            "POST auth/register" -> {
                val email = norm(b.getString("email"))
                val password = b.getString("password")
                if ('@' !in email || password.isBlank()) throw Fail(400, "Email and password are required.")
                if (email in accounts) throw Fail(409, "Email is already registered.")
                val account = Account(email, hash(password), verified = false)
                accounts[email] = account
                sendCode("verify", email)
                tokens(account)
            }
            "POST auth/login" -> {
                val account = accounts[norm(b.getString("email"))]
                if (account?.passwordHash == null || account.passwordHash != hash(b.getString("password"))) {
                    throw Fail(401, "Invalid email or password.")
                }
                tokens(account)
            }
            "POST auth/email-code/request" -> sendCode("login", norm(b.getString("email"))).let { null }
            "POST auth/email-code/confirm" -> {
                val email = takeCode("login", b)
                val account = accounts.getOrPut(email) { Account(email, null, verified = true) }
                account.verified = true
                tokens(account)
            }
            "POST auth/email/verification/request" -> {
                norm(b.getString("email")).takeIf { it in accounts }?.let { sendCode("verify", it) }
                null
            }
            "POST auth/email/verification/confirm-code" -> {
                val email = takeCode("verify", b)
                (accounts[email] ?: throw Fail(400, "Invalid or expired verification token.")).verified = true
                null
            }
            "POST auth/password/reset/request" -> {
                norm(b.getString("email")).takeIf { it in accounts }?.let { sendCode("reset", it) }
                null
            }
            "POST auth/refresh" -> {
                val old = sessions.find { it.refresh == b.getString("refreshToken") }
                    ?: throw Fail(401, "Invalid refresh token.")
                sessions.remove(old)
                tokens(old.account)
            }
            "POST auth/logout" -> sessions.removeAll { it.refresh == b.optString("refreshToken") }.let { null }
            "GET auth/account" -> session(auth).account.let { a ->
                subscription(a).put("email", a.email).put("hasPassword", a.passwordHash != null)
                    .put("emailVerified", a.verified)
            }
            "DELETE auth/account" -> {
                val account = session(auth).account
                checkPassword(account, b.optString("password"))
                accounts.remove(account.email)
                sessions.removeAll { it.account == account }
                null
            }
            "POST auth/password/change" -> {
                val account = session(auth).account
                val newPassword = b.getString("newPassword")
                if (newPassword.isBlank()) throw Fail(400, "New password is required.")
                checkPassword(account, if (b.isNull("currentPassword")) null else b.getString("currentPassword"))
                account.passwordHash = hash(newPassword)
                sessions.removeAll { it.account == account }
                null
            }
            "POST auth/checkout-handoffs" -> {
                session(auth)
                val token = newToken()
                val expiresAt = Instant.now().plus(Duration.ofMinutes(15))
                handoffs[token] = expiresAt
                JSONObject().put("checkoutUrl", "$baseUrl/checkout/$token").put("expiresAt", expiresAt.toString())
            }
            "GET checkout/*" -> {
                val expiresAt = handoffs[p[1]]
                if (expiresAt == null || expiresAt.isBefore(Instant.now())) throw Fail(410, "Checkout link has expired.")
                Raw("text/html; charset=utf-8", ("<html><body><h1>Оплата недоступна</h1>" +
                    "<p>This is a local stand-in of the vault service: paying is not possible here.</p>" +
                    "</body></html>").toByteArray())
            }
            "GET billing/plans" -> JSONObject().put("plans", JSONArray(listOf(
                plan(1, "1 месяц", 199), plan(6, "6 месяцев", 990), plan(12, "12 месяцев", 1690))))
            "GET billing/subscription" -> subscription(session(auth).account)
            "GET guides" -> JSONObject(guides.replace("{base}", baseUrl)).apply { remove("_comment") }
            "GET guides/images/*" -> if (p[2].endsWith(".png")) Raw("image/png", png) else throw Fail(404, "Not found.")
            "GET vault/items" -> {
                val since = q["since"]?.let(Instant::parse)
                val items = vault(auth).items.values
                    .filter { since == null || Instant.parse(it.getString("updatedAt")).isAfter(since) }
                JSONObject().put("items", JSONArray(items))
            }
            "POST vault/items" -> {
                val account = vault(auth)
                val payload = b.optJSONObject("payload") ?: throw Fail(400, "payload is required.")
                val now = Instant.now().toString()
                val id = UUID.randomUUID().toString()
                JSONObject().put("id", id).put("clientId", if (b.isNull("clientId")) null else b.getString("clientId"))
                    .put("payload", payload).put("encryptedPayload", encrypt(payload))
                    .put("version", b.optInt("version", 1)).put("createdAt", now).put("updatedAt", now)
                    .also { account.items[id] = it }
            }
            "PATCH vault/items/*" -> {
                val deletedAt = if (b.isNull("deletedAt")) null else Instant.parse(b.getString("deletedAt")).toString()
                bump(item(auth, p[2]), b).apply {
                    b.optJSONObject("payload")?.let { put("payload", it).put("encryptedPayload", encrypt(it)) }
                    deletedAt?.let { put("deletedAt", it) }
                }
            }
            "DELETE vault/items/*" -> bump(item(auth, p[2]), b).put("deletedAt", Instant.now().toString())
            "GET vault/order" -> order(vault(auth))
            "PUT vault/order" -> {
                val account = vault(auth)
                if (b.getInt("version") != account.orderVersion) throw Fail(409, "Vault order has changed.")
                val ids = b.getJSONArray("itemIds")
                account.orderIds = List(ids.length()) { ids.getString(it) }
                account.orderVersion += 1
                account.orderUpdatedAt = Instant.now().toString()
                order(account)
            }
            else -> throw Fail(404, "Not found.")
        }
    }

    // ---- helpers ----
    private fun norm(email: String) = email.trim().lowercase()
    private fun hash(password: String) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()))
    private fun newToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    private fun encrypt(payload: JSONObject) = Base64.getEncoder().encodeToString(payload.toString().toByteArray())
    private fun plan(months: Int, label: String, rub: Int) =
        JSONObject().put("periodMonths", months).put("label", label).put("amountRub", rub)

    private fun tokens(account: Account): JSONObject {
        val s = Session(account, newToken(), newToken()).also { sessions += it }
        return JSONObject().put("accessToken", s.access).put("refreshToken", s.refresh)
    }

    private fun session(auth: String?): Session {
        val token = auth?.removePrefix("Bearer ")?.trim()
        val s = sessions.find { it.access == token } ?: throw Fail(401, "Unauthorized.")
        if (s.expired) throw Fail(401, "Access token expired.")
        return s
    }

    private fun vault(auth: String?) = session(auth).account.also {
        if (!it.verified) throw Fail(403, "Confirm your email before using the vault.")
    }

    private fun item(auth: String?, id: String) = vault(auth).items[id] ?: throw Fail(404, "Vault item not found.")

    // The client sends the item's new (already raised) version; without one the stored version goes up by one.
    private fun bump(item: JSONObject, b: JSONObject): JSONObject {
        val stored = item.getInt("version")
        val version = if (b.isNull("version")) stored + 1 else b.getInt("version")
        if (version <= stored) throw Fail(409, "Vault item version conflict.")
        return item.put("version", version).put("updatedAt", Instant.now().toString())
    }

    private fun checkPassword(account: Account, password: String?) {
        val stored = account.passwordHash ?: return
        if (password == null || hash(password) != stored) throw Fail(403, "Invalid email or password.")
    }

    private fun subscription(a: Account): JSONObject {
        val active = a.pro && (a.proUntil == null || Instant.parse(a.proUntil).isAfter(Instant.now()))
        return JSONObject().put("isPro", active).put("proUntil", if (active) a.proUntil else null)
    }

    private fun order(a: Account) = JSONObject().put("itemIds", JSONArray(a.orderIds))
        .put("version", a.orderVersion).put("updatedAt", a.orderUpdatedAt)

    private fun sendCode(purpose: String, email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose:$email"] = code
        outbox[email] = code
        if (log) println("[vault stub] $purpose code for $email: $code")
    }

    private fun takeCode(purpose: String, b: JSONObject): String {
        val email = norm(b.getString("email"))
        if (codes["$purpose:$email"] != b.getString("code").trim()) {
            throw Fail(400, "Invalid or expired verification token.")
        }
        codes.remove("$purpose:$email")
        return email
    }

    companion object {
        fun start(port: Int = 0, log: Boolean = false): VaultServiceStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            return VaultServiceStub(server, log).also { stub ->
                server.createContext("/api") { stub.handle(it) }
                server.start()
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.firstOrNull()?.toInt() ?: Integer.getInteger("vault.port", 0), log = true)
            println("Vault service stand-in running at ${stub.baseUrl} (Ctrl+C to stop)")
        }
    }
}
