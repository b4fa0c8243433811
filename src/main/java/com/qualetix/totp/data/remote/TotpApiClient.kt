/*
 * Wraps a JSON-over-HTTP backend for accounts, email codes, billing, setup guides and an encrypted
 * vault, turning each call into a suspend function. Every public method builds a Request through
 * post, patch, put, delete or a direct Request.Builder, with paths assembled by urlBuilder under
 * the base URL. The request then runs on the IO dispatcher through execute, and executeJson or
 * executeNoContent checks the status. Any non-2xx response becomes an ApiException carrying the
 * HTTP code and a message parsed from the body, then localized by toRussianErrorMessage.
 * Successful JSON bodies are mapped to model objects by private extension functions, whose
 * required keys throw JSONException when absent.
 */
package com.qualetix.totp.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class TotpApiClient(
    baseUrl: String = DEFAULT_BASE_URL,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    /**
     * Parsed once at construction, so a malformed base URL fails when the client is created rather
     * than on the first call.
     */
    private val baseHttpUrl = baseUrl.toHttpUrl()

    suspend fun register(email: String, password: String): AuthTokens {
        return auth("register", email, password)
    }

    suspend fun login(email: String, password: String): AuthTokens {
        return auth("login", email, password)
    }

    suspend fun requestEmailLoginCode(email: String) {
        val request = post(
            listOf("auth", "email-code", "request"),
            JSONObject()
                .put("email", email)
        )
        // The parsed body is discarded, and executeJson is used only for its status check; an
        // empty 2xx body is accepted because executeJson turns a blank body into an empty object.
        executeJson(request)
    }

    suspend fun confirmEmailLoginCode(email: String, code: String): AuthTokens {
        val request = post(
            listOf("auth", "email-code", "confirm"),
            JSONObject()
                .put("email", email)
                .put("code", code)
        )
        return executeJson(request).toAuthTokens()
    }

    suspend fun requestEmailVerification(email: String) {
        val request = post(
            listOf("auth", "email", "verification", "request"),
            JSONObject()
                .put("email", email)
        )
        executeJson(request)
    }

    suspend fun confirmEmailVerificationCode(
        email: String,
        code: String
    ) {
        val request = post(
            listOf("auth", "email", "verification", "confirm-code"),
            JSONObject()
                .put("email", email)
                .put("code", code)
        )
        executeNoContent(request)
    }

    suspend fun requestPasswordReset(email: String) {
        val request = post(
            listOf("auth", "password", "reset", "request"),
            JSONObject()
                .put("email", email)
        )
        executeJson(request)
    }

    suspend fun refresh(refreshToken: String): AuthTokens {
        val request = post(
            listOf("auth", "refresh"),
            JSONObject()
                .put("refreshToken", refreshToken)
        )
        return executeJson(request).toAuthTokens()
    }

    suspend fun logout(refreshToken: String) {
        val request = post(
            listOf("auth", "logout"),
            JSONObject()
                .put("refreshToken", refreshToken)
        )
        executeNoContent(request)
    }

    suspend fun deleteAccount(accessToken: String, password: String) {
        // Uses the private delete helper, which carries a JSON body, unlike deleteVaultItem, which
        // sends a bodiless DELETE.
        val request = delete(
            listOf("auth", "account"),
            JSONObject()
                .put("password", password),
            accessToken
        )
        executeNoContent(request)
    }

    suspend fun getAccountProfile(accessToken: String): AccountProfile {
        val request = Request.Builder()
            .url(url(listOf("auth", "account")))
            .bearer(accessToken)
            .get()
            .build()
        val json = executeJson(request)
        return AccountProfile(
            email = json.getString("email"),
            isPro = json.optBoolean("isPro", false),
            proUntil = json.optString("proUntil").takeIf { it.isNotBlank() && it != "null" },
            hasPassword = json.optBoolean("hasPassword", true)
        )
    }

    suspend fun createCheckoutHandoff(
        accessToken: String,
        client: String = "android"
    ): CheckoutHandoff {
        val request = post(
            listOf("auth", "checkout-handoffs"),
            JSONObject()
                .put("client", client),
            accessToken
        )
        val json = executeJson(request)
        return CheckoutHandoff(
            checkoutUrl = json.getString("checkoutUrl"),
            expiresAt = json.getString("expiresAt")
        )
    }

    suspend fun changePassword(
        accessToken: String,
        currentPassword: String?,
        newPassword: String
    ) {
        val requestBody = JSONObject()
            .put("newPassword", newPassword)
        // When currentPassword is null, the key is left out of the body entirely rather than sent
        // as a JSON null.
        if (currentPassword != null) {
            requestBody.put("currentPassword", currentPassword)
        }
        val request = post(
            listOf("auth", "password", "change"),
            requestBody,
            accessToken
        )
        executeNoContent(request)
    }

    suspend fun listVaultItems(accessToken: String, since: String? = null): List<VaultRemoteItem> {
        val requestUrl = urlBuilder(listOf("vault", "items")).apply {
            // The since filter is added only when given, and addQueryParameter percent-encodes it;
            // without it the server receives an unfiltered list request.
            if (since != null) {
                addQueryParameter("since", since)
            }
        }.build()
        val request = Request.Builder()
            .url(requestUrl)
            .bearer(accessToken)
            .get()
            .build()
        // A response without an items array throws JSONException, and one malformed element fails
        // the whole list, since toVaultItems maps every element eagerly.
        return executeJson(request).getJSONArray("items").toVaultItems()
    }

    suspend fun getVaultOrder(accessToken: String): VaultOrder {
        val request = Request.Builder()
            .url(url(listOf("vault", "order")))
            .bearer(accessToken)
            .get()
            .build()
        return executeJson(request).toVaultOrder()
    }

    suspend fun getBillingSubscription(accessToken: String): BillingSubscription {
        val request = Request.Builder()
            .url(url(listOf("billing", "subscription")))
            .bearer(accessToken)
            .get()
            .build()
        val json = executeJson(request)
        return BillingSubscription(
            isPro = json.optBoolean("isPro", false),
            proUntil = json.optString("proUntil").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    /**
     * Sends no Authorization header, as does getGuides, so both can be called before login.
     */
    suspend fun getBillingPlans(): List<BillingPlan> {
        val request = Request.Builder()
            .url(url(listOf("billing", "plans")))
            .get()
            .build()
        // getInt and getString make periodMonths, label and amountRub required; a plan missing any
        // of them aborts the whole list.
        val array = executeJson(request).getJSONArray("plans")
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    BillingPlan(
                        periodMonths = item.getInt("periodMonths"),
                        label = item.getString("label"),
                        amountRub = item.getInt("amountRub")
                    )
                )
            }
        }
    }

    suspend fun getGuides(): List<SetupGuide> {
        val request = Request.Builder()
            .url(url(listOf("guides")))
            .get()
            .build()
        val array = executeJson(request).getJSONArray("guides")
        return buildList {
            for (index in 0 until array.length()) {
                val guideJson = array.getJSONObject(index)
                val stepsJson = guideJson.getJSONArray("steps")
                add(
                    SetupGuide(
                        id = guideJson.getString("id"),
                        title = guideJson.getString("title"),
                        serviceName = guideJson.getString("serviceName"),
                        brandKey = guideJson.getString("brandKey"),
                        section = guideJson.getString("section"),
                        summary = guideJson.getString("summary"),
                        sourceUrl = guideJson.getString("sourceUrl"),
                        steps = buildList {
                            // Steps are parsed inside each guide, so a guide whose steps key is
                            // absent throws before its SetupGuide is built.
                            for (stepIndex in 0 until stepsJson.length()) {
                                val stepJson = stepsJson.getJSONObject(stepIndex)
                                add(
                                    SetupGuideStep(
                                        title = stepJson.getString("title"),
                                        text = stepJson.getString("text"),
                                        screenshotUrl = stepJson
                                            .optString("screenshotUrl")
                                            .takeIf { it.isNotBlank() && it != "null" }
                                    )
                                )
                            }
                        }
                    )
                )
            }
        }
    }

    suspend fun updateVaultOrder(
        accessToken: String,
        itemIds: List<String>,
        version: Int
    ): VaultOrder {
        // Sends the full ordered id list together with the caller's version, and returns the order
        // the server reports back rather than echoing the input.
        val request = put(
            listOf("vault", "order"),
            JSONObject()
                .put("itemIds", JSONArray(itemIds))
                .put("version", version),
            accessToken
        )
        return executeJson(request).toVaultOrder()
    }

    suspend fun createVaultItem(
        accessToken: String,
        request: VaultItemCreateRequest
    ): VaultRemoteItem {
        // Unlike the list call, the response object itself is the item, so toVaultItem is applied
        // to the top-level JSON.
        return executeJson(
            post(
                listOf("vault", "items"),
                request.toJson(),
                accessToken
            )
        ).toVaultItem()
    }

    suspend fun updateVaultItem(
        accessToken: String,
        id: String,
        request: VaultItemUpdateRequest
    ): VaultRemoteItem {
        return executeJson(
            patch(
                listOf("vault", "items", id),
                request.toJson(),
                accessToken
            )
        ).toVaultItem()
    }

    suspend fun deleteVaultItem(
        accessToken: String,
        id: String
    ): VaultRemoteItem {
        val request = Request.Builder()
            .url(url(listOf("vault", "items", id)))
            .bearer(accessToken)
            .delete()
            .build()
        return executeJson(request).toVaultItem()
    }

    /**
     * path is either register or login; both endpoints take the same email and password body and
     * return the same token pair.
     */
    private suspend fun auth(path: String, email: String, password: String): AuthTokens {
        val request = post(
            listOf("auth", path),
            JSONObject()
                .put("email", email)
                .put("password", password)
        )
        return executeJson(request).toAuthTokens()
    }

    private suspend fun executeJson(request: Request): JSONObject {
        // use closes the response on every path, including the throw, so the connection is
        // released even on errors.
        execute(request).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The body has already been read as text, so the error message comes from the same
                // string that would otherwise be parsed.
                throw ApiException(response.code, parseErrorMessage(body))
            }
            // A blank success body becomes an empty object; a non-JSON success body makes the
            // JSONObject constructor throw.
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    // Runs the blocking OkHttp call on the IO dispatcher.
    private suspend fun execute(request: Request): Response {
        return withContext(Dispatchers.IO) {
            // A network failure surfaces here as an IOException from execute, not as an
            // ApiException.
            httpClient.newCall(request).execute()
        }
    }

    private fun post(
        pathSegments: List<String>,
        body: JSONObject,
        accessToken: String? = null
    ): Request {
        // The bearer header is optional here because auth endpoints such as login and refresh are
        // called without a token.
        val requestBuilder = Request.Builder().url(url(pathSegments))
        if (accessToken != null) {
            requestBuilder.bearer(accessToken)
        }
        return requestBuilder
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    private fun patch(
        pathSegments: List<String>,
        body: JSONObject,
        accessToken: String? = null
    ): Request {
        val requestBuilder = Request.Builder().url(url(pathSegments))
        if (accessToken != null) {
            requestBuilder.bearer(accessToken)
        }
        return requestBuilder
            .patch(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    private fun put(
        pathSegments: List<String>,
        body: JSONObject,
        accessToken: String? = null
    ): Request {
        val requestBuilder = Request.Builder().url(url(pathSegments))
        if (accessToken != null) {
            requestBuilder.bearer(accessToken)
        }
        return requestBuilder
            .put(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    private fun delete(
        pathSegments: List<String>,
        body: JSONObject,
        accessToken: String
    ): Request {
        // Requires a token, unlike post, patch and put, whose token is optional.
        return Request.Builder()
            .url(url(pathSegments))
            .bearer(accessToken)
            .delete(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    private fun url(pathSegments: List<String>): HttpUrl {
        return urlBuilder(pathSegments).build()
    }

    private fun urlBuilder(pathSegments: List<String>): HttpUrl.Builder {
        // newBuilder keeps the base scheme, host, port and any base path, and segments are
        // appended after it; for example, a bare host base plus [vault, items] gives the path
        // /vault/items.
        val builder = baseHttpUrl.newBuilder()
        for (segment in pathSegments) {
            builder.addPathSegment(segment)
        }
        return builder
    }

    private fun Request.Builder.bearer(accessToken: String): Request.Builder {
        // header replaces any earlier Authorization value on the same builder rather than adding a
        // second one.
        return header("Authorization", "Bearer $accessToken")
    }

    private suspend fun executeNoContent(request: Request) {
        execute(request).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, parseErrorMessage(body))
            }
        }
    }

    private fun JSONObject.toAuthTokens(): AuthTokens {
        return AuthTokens(
            accessToken = getString("accessToken"),
            refreshToken = getString("refreshToken")
        )
    }

    private fun JSONObject.toVaultItem(): VaultRemoteItem {
        // clientId and deletedAt are optional strings, payload is parsed only when it is a JSON
        // object, and the remaining fields are required.
        return VaultRemoteItem(
            id = getString("id"),
            clientId = optStringOrNull("clientId"),
            encryptedPayload = getString("encryptedPayload"),
            payload = optJSONObject("payload")?.let(VaultPayload::fromJson),
            version = getInt("version"),
            deletedAt = optStringOrNull("deletedAt"),
            createdAt = getString("createdAt"),
            updatedAt = getString("updatedAt")
        )
    }

    private fun JSONArray.toVaultItems(): List<VaultRemoteItem> {
        // Builds the list eagerly by index, so the result has exactly length() items in server
        // order.
        return List(length()) { index ->
            getJSONObject(index).toVaultItem()
        }
    }

    private fun JSONObject.toVaultOrder(): VaultOrder {
        // itemIds is required, and each entry is read with getString, so element order is kept as
        // sent.
        val itemIdsJson = getJSONArray("itemIds")
        return VaultOrder(
            itemIds = List(itemIdsJson.length()) { index ->
                itemIdsJson.getString(index)
            },
            version = getInt("version"),
            updatedAt = optStringOrNull("updatedAt")
        )
    }

    private fun parseErrorMessage(body: String): String {
        // A body that is empty or not JSON makes the constructor throw, and runCatching turns that
        // into null so the fallback applies.
        return runCatching { JSONObject(body).optString("message") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let(::toRussianErrorMessage)
            ?: "API request failed."
    }

    // Maps known server messages to Russian; unknown messages pass through unchanged.
    private fun toRussianErrorMessage(message: String): String {
        // Matching is by exact string, so any change in server wording or punctuation falls
        // through to else and shows the raw message.
        return when (message) {
            "Invalid or expired verification token." -> "Ссылка подтверждения недействительна или устарела."
            "Confirm your email before using the vault." -> "Подтвердите email перед использованием хранилища."
            "Invalid email or password." -> "Неверный email или пароль."
            "Invalid or expired password reset token." -> "Ссылка восстановления пароля недействительна или устарела."
            "API request failed." -> "Не удалось выполнить запрос."
            else -> message
        }
    }

    private companion object {
        /**
         * Used when no base URL is passed to the constructor.
         */
        const val DEFAULT_BASE_URL = "http://10.0.2.2:4000"
        /**
         * Shared by post, patch, put and the body-carrying delete, so every JSON request declares
         * UTF-8.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
