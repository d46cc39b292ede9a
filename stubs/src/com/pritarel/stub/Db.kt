// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.random.Random

/** One stand-in SMS: the code "sent" to a phone. */
data class Sms(val phone: String, val code: String, val at: String)

/**
 * The in-memory state of one [StubServer], seeded at construction (see Seed.kt).
 * Every entity is a [Rec] whose keys are the app's JSON field names; ids come from [nextId].
 */
class Db {
    private var seq = 0L

    /** The next id; one counter for every entity. */
    fun nextId(): Long = ++seq

    // ---- time ("now" is the real clock; the seed is laid out around [today]) ----
    val today: LocalDate = LocalDate.now()

    /** "yyyy-MM-dd HH:mm:ss" of now. */
    fun now(): String = LocalDateTime.now().format(DATE_TIME)

    /** "yyyy-MM-dd" of today + [offset] days. */
    fun day(offset: Long = 0): String = today.plusDays(offset).toString()

    /** "yyyy-MM-dd HH:mm" of today + [offset] days at [time]. */
    fun at(offset: Long, time: String): String = "${day(offset)} $time"

    // ---- entities (fields: see Seed.kt, which writes one full record of each) ----
    val users = mutableListOf<Rec>()
    val storesA = mutableListOf<Rec>()
    val storesB = mutableListOf<Rec>()
    /** Store-B packages, each with "storeBId", nested "items" and "locations". */
    val packages = mutableListOf<Rec>()
    val cooperations = mutableListOf<Rec>()
    /** Photographers and makeup artists ("profession"); partners of a store A have "partnerStoreAId" > 0. */
    val photographers = mutableListOf<Rec>()
    val partnerInvites = mutableListOf<Rec>()
    val partnerApplications = mutableListOf<Rec>()
    val reviews = mutableListOf<Rec>()
    val orders = mutableListOf<Rec>()
    val refunds = mutableListOf<Rec>()
    val bills = mutableListOf<Rec>()
    val staffApplications = mutableListOf<Rec>()
    val messages = mutableListOf<Rec>()
    val selfPackages = mutableListOf<Rec>()
    val onlineBindings = mutableListOf<Rec>()
    val notices = mutableListOf<Rec>()
    val feedbacks = mutableListOf<Rec>()
    /** What the licence-recognition stand-in answers (legalPerson, creditCode, validPeriod, businessScope); tests seed it. */
    val ocrLicense = Rec()

    /** token → user id */
    val tokens = HashMap<String, Long>()
    val smsLog = mutableListOf<Sms>()

    /** Appends a new record with a fresh "id" followed by [fields]. */
    fun add(list: MutableList<Rec>, vararg fields: Pair<String, Any?>): Rec =
        Rec("id" to nextId(), *fields).also { list += it }

    // ---- users and session ----
    fun userByPhone(phone: String): Rec? = users.firstOrNull { it.s("phone") == phone }
    fun userByToken(token: String): Rec? = tokens[token]?.let { users.byId(it) }

    fun addUser(phone: String, name: String, aRoles: List<String>, storeAId: Long, password: String = ""): Rec =
        add(users, "phone" to phone, "name" to name, "aRoles" to aRoles.toMutableList(), "storeAId" to storeAId,
            "frozen" to false, "_password" to password)

    /** A new random token for [user]. */
    fun issueToken(user: Rec): String =
        (1..32).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("").also { tokens[it] = user.id }

    /** The user JSON: {id, phone, name, aRoles, storeAId}. */
    fun userJson(u: Rec): JsonObject = u.pick("id", "phone", "name", "aRoles", "storeAId")

    /** The store-A profile object of [storeAId], or null. */
    fun profileJson(storeAId: Long): JsonObject? = storesA.byId(storeAId)?.toJson()

    /** {user, profile, frozen}, as me() answers. */
    fun meJson(u: Rec): JsonObject =
        json("user" to userJson(u), "profile" to profileJson(u.l("storeAId")), "frozen" to u.b("frozen"))

    // ---- SMS (a plain stand-in: nothing is sent, the code goes to the server log and smsLog) ----
    fun sendCode(phone: String): String {
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        smsLog += Sms(phone, code, now())
        log("SMS to $phone: code $code")
        return code
    }

    /** The latest code sent to [phone], or null. */
    fun lastCode(phone: String): String? = smsLog.lastOrNull { it.phone == phone }?.code

    fun checkCode(phone: String, code: String): Boolean = code.isNotEmpty() && lastCode(phone) == code

    // ---- messages ----
    /** Adds a message for store A [storeAId]; area routes call this whenever they change an order. */
    fun addMessage(storeAId: Long, title: String, content: String, orderId: Long = 0L): Rec =
        add(messages, "storeAId" to storeAId, "title" to title, "content" to content, "orderId" to orderId,
            "createdAt" to now())

    // ---- orders and bills ----
    /** Adds an order with every OrderItem field at its default, then [fields]. */
    fun addOrder(vararg fields: Pair<String, Any?>): Rec {
        val id = nextId()
        val o = Rec(
            "id" to id, "orderNo" to "PA" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + id.toString().padStart(4, '0'),
            "storeAId" to 0L, "status" to "pending_payment", "serviceType" to "photography",
            "storeBId" to null, "storeBName" to "", "packageId" to null, "packageItemId" to null,
            "packageName" to "", "packageItemName" to "", "storeAPackageId" to null,
            "shootTime" to "", "makeupTime" to "", "expireAt" to "", "shootLocation" to null,
            "customerName" to "", "customerPhone" to "", "customerWechat" to "", "customerBackupPhone" to "",
            "remark" to "", "amount" to 0.0, "payMethod" to "", "paidAt" to "", "createdAt" to now(),
            "makeupStartedAt" to "", "makeupDoneAt" to "", "makeupConfirmed" to 0, "makeupArtistId" to null,
            "photographerId" to null, "makeupSettlePrice" to null,
            "verifyStatus" to "", "verifyEvidence" to null, "onlineChannel" to "", "onlinePrice" to null,
            "onlinePackageId" to null, "onlinePackageName" to "", "aiMismatch" to 0,
            "photos" to mutableListOf<String>(),
        ).patch(*fields)
        orders += o
        return o
    }

    /** Adds the bill of a paid order (payMethod, amount and names from the order). */
    fun addBill(order: Rec, billDate: String = day()): Rec =
        add(bills, "storeAId" to order.l("storeAId"), "orderId" to order.id, "payMethod" to order.s("payMethod"),
            "storeBName" to order.s("storeBName"), "packageName" to order.s("packageName"), "billDate" to billDate,
            "customerName" to order.s("customerName"), "orderNo" to order.s("orderNo"), "amount" to order.d("amount"))

    // ---- images ----
    private val images = HashMap<String, Pair<String, ByteArray>>()
    private var imageSeq = 0

    /** Keeps [bytes] and returns "/api/img/<n>.<ext>". */
    fun storeImageBytes(bytes: ByteArray, ext: String): String {
        val name = "${++imageSeq}.$ext"
        images[name] = (IMAGE_TYPES[ext] ?: "image/$ext") to bytes
        return "/api/img/$name"
    }

    /** Keeps the bytes of a "data:image/…;base64,…" string and returns its "/api/img/…" path. */
    fun storeImage(dataUri: String): String {
        val head = dataUri.substringBefore(",")
        val ext = when (val mime = head.removePrefix("data:").substringBefore(";")) {
            "image/jpeg", "image/jpg" -> "jpg"
            else -> mime.substringAfter("/").ifEmpty { "jpg" }
        }
        return storeImageBytes(Base64.getMimeDecoder().decode(dataUri.substringAfter(",")), ext)
    }

    /** (Content-Type, bytes) of a stored image by its file name, or null. */
    fun image(name: String): Pair<String, ByteArray>? = images[name]

    /** A copy of [e] in which every "data:image/…;base64,…" string is stored and replaced by its path. */
    fun storeImages(e: JsonElement): JsonElement = when {
        e is JsonObject -> JsonObject(e.mapValues { storeImages(it.value) })
        e is JsonArray -> JsonArray(e.map { storeImages(it) })
        e is JsonPrimitive && e.isString && e.content.startsWith("data:image/") -> JsonPrimitive(storeImage(e.content))
        else -> e
    }

    // Last in the class, so that every property above exists before the seed runs.
    init { seed() }

    companion object {
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val IMAGE_TYPES = mapOf("jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif")
    }
}
