// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

import java.time.LocalTime

/**
 * The seed: small, one or more records of every entity, with shoot times around today.
 * Ids follow the order below (one counter): store A 1 and 2, users 3–5, then the rest.
 */
internal fun Db.seed() {
    val pink = 0xE8B4B8; val sand = 0xC8A27C; val sky = 0x8FB8DE; val mint = 0x9CCFB0; val grey = 0xB0B0B0

    // ---- store A (id 1 approved, id 2 pending) and users ----
    val a1 = add(storesA, "name" to "Pritarel 妆造·万象城店", "contactName" to "王丽", "contactPhone" to "13800000001",
        "address" to "杭州市上城区万象城 3 楼", "avatar" to seedImage(pink), "businessLicense" to seedImage(grey, 160, 120),
        "locationName" to "万象城", "lat" to 30.2489, "lng" to 120.2105, "createdAt" to "2024-03-01 10:00:00",
        "licenseStatus" to "approved", "licenseRejectReason" to "", "homeCover" to seedImage(sand, 240, 120),
        "cdEnabled" to true, "qrToken" to "qr-a1-seed")
    val a2 = add(storesA, "name" to "晓妆造型工作室", "contactName" to "陈晓", "contactPhone" to "13800000003",
        "address" to "杭州市西湖区文三路 88 号", "avatar" to seedImage(mint), "businessLicense" to seedImage(grey, 160, 120),
        "locationName" to "文三路", "lat" to 30.2780, "lng" to 120.1390, "createdAt" to seedTime(-3),
        "licenseStatus" to "pending", "licenseRejectReason" to "", "homeCover" to "", "cdEnabled" to true, "qrToken" to "qr-a2-seed")
    addUser("13800000001", "王丽", listOf("owner"), a1.id, "123456")
    addUser("13800000002", "客服小李", listOf("cs"), a1.id, "123456")
    addUser("13800000003", "陈晓", listOf("owner"), a2.id, "123456")

    // ---- photo studios (store B) and their packages ----
    fun studio(name: String, color: Int, addr: String, phone: String, contact: String, lat: Double, lng: Double, rating: Double, n: Int) =
        add(storesB, "name" to name, "logo" to seedImage(color), "address" to addr, "phone" to phone, "contactName" to contact,
            "intro" to "$name：专注人像写真与形象照。", "lat" to lat, "lng" to lng, "locationName" to name,
            "serviceWechat" to "wx_$phone", "rating" to rating, "reviewCount" to n)
    val b1 = studio("光影摄影馆", sky, "杭州市上城区解放路 12 号", "13900000011", "刘光", 30.2550, 120.1800, 4.8, 2)
    val b2 = studio("拾光写真馆", mint, "杭州市拱墅区湖墅南路 30 号", "13900000012", "孙拾", 30.2800, 120.1600, 4.5, 0)
    val b3 = studio("白桦影像", grey, "杭州市滨江区江南大道 66 号", "13900000013", "白桦", 30.2100, 120.2100, 4.6, 0)
    val b4 = studio("蓝调影像", sky, "杭州市余杭区文一西路 9 号", "13900000014", "蓝调", 30.2900, 120.0100, 0.0, 0)
    fun item(name: String, includes: String, price: Double, settle: Double, duration: String) = Rec("id" to nextId(),
        "name" to name, "includes" to includes, "price" to price, "storeASettlePrice" to settle, "duration" to duration,
        "itemName" to name, "fullName" to name, "groupItemName" to "", "remainingItems" to mutableListOf<Rec>())
    fun pkg(b: Rec, name: String, price: Double, settle: Double?, items: List<Rec> = emptyList(), locationLimit: Int = 0) =
        add(packages, "storeBId" to b.id, "name" to name, "price" to price, "storeASettlePrice" to settle,
            "duration" to "2小时", "cover" to seedImage(sand, 160, 120), "includes" to "精修 9 张，底片全送",
            "description" to "$name，含服装两套。", "sales" to 12, "status" to "on", "locationLimit" to locationLimit,
            "locations" to mutableListOf(Rec("address" to b.s("address"), "name" to b.s("name"), "lat" to b.d("lat"), "lng" to b.d("lng"))),
            "items" to items.toMutableList())
    val p1 = pkg(b1, "清新写真套餐", 399.0, 299.0, listOf(item("单人版", "精修 9 张", 399.0, 299.0, "2小时"),
        item("双人版", "精修 15 张", 599.0, 459.0, "3小时")))
    val p2 = pkg(b1, "职业形象照", 199.0, 149.0)
    pkg(b2, "汉服古风套餐", 499.0, 389.0)
    pkg(b3, "情侣写真", 699.0, null, locationLimit = 2)
    pkg(b4, "证件照", 59.0, 39.0)
    val p1i1 = p1.recs("items")[0]

    // ---- cooperations of store A 1 (b3 has none, so it shows under 找合作) ----
    fun coop(b: Rec, status: String, mode: String) = add(cooperations, "storeAId" to a1.id, "storeBId" to b.id,
        "storeBName" to b.s("name"), "storeBLogo" to b.s("logo"), "status" to status, "chargeMode" to mode, "createdAt" to seedTime(-20))
    coop(b1, "accepted", "credit"); coop(b2, "pending", "wechat"); coop(b4, "rejected", "wechat")

    // ---- photographers and makeup artists ----
    fun person(name: String, phone: String, prof: String, styles: String, role: String, partner: Boolean) =
        add(photographers, "name" to name, "phone" to phone, "avatar" to seedImage(if (prof == "makeup") pink else sky),
            "profession" to prof, "styles" to styles, "role" to role, "partnerStoreAId" to if (partner) a1.id else 0L,
            "onDuty" to true, "orderCount" to 8, "avgRating" to 4.8, "idle" to true, "todayCount" to 0)
    val ph1 = person("林摄影", "13700000001", "photographer", "日系 · 清新", "resident", true)
    person("赵摄影", "13700000002", "photographer", "复古 · 胶片", "parttime", true)
    val ph3 = person("周摄影", "13700000003", "photographer", "商务形象", "", false)
    val mk1 = person("苏化妆", "13700000004", "makeup", "新娘妆 · 日常妆", "resident", true)
    person("何化妆", "13700000005", "makeup", "韩系 · 自然", "parttime", true)
    val mk3 = person("吴化妆", "13700000006", "makeup", "古风 · 舞台妆", "", false)
    add(partnerInvites, "storeAId" to a1.id, "photographerId" to ph3.id, "avatar" to ph3.s("avatar"),
        "photographerName" to ph3.s("name"), "photographerPhone" to ph3.s("phone"), "role" to "parttime",
        "roleText" to "兼职", "status" to "pending", "createdAt" to seedTime(-1))
    add(partnerApplications, "storeAId" to a1.id, "photographerId" to mk3.id, "photographerAvatar" to mk3.s("avatar"),
        "photographerName" to mk3.s("name"), "photographerPhone" to mk3.s("phone"), "applyRole" to "parttime",
        "status" to "pending", "createdAt" to seedTime(-1))

    // ---- self packages and online-package bindings of store A 1 ----
    val sp1 = add(selfPackages, "storeAId" to a1.id, "name" to "新娘跟妆", "price" to 699.0, "isPreset" to 1,
        "serviceType" to "makeup", "serviceTypeText" to "仅妆造", "duration" to "", "makeupDuration" to "2小时",
        "makeupWage" to 200.0, "includes" to "新娘妆一次，含发型", "description" to "早妆加 100 元", "cover" to seedImage(pink, 160, 120),
        "status" to "on", "locations" to mutableListOf<Rec>(), "locationLimit" to null, "fulfillPhotographer" to false,
        "fulfillStoreB" to false, "defaultFulfill" to "", "storeBindings" to mutableListOf<Rec>())
    val sp2 = add(selfPackages, "storeAId" to a1.id, "name" to "妆造写真单人套餐", "price" to 299.0, "isPreset" to 0,
        "serviceType" to "both", "serviceTypeText" to "妆造+拍摄", "duration" to "2小时", "makeupDuration" to "1小时",
        "makeupWage" to 80.0, "includes" to "妆造一次，精修 9 张", "description" to "", "cover" to seedImage(sand, 160, 120),
        "status" to "on", "locations" to mutableListOf<Rec>(), "locationLimit" to null, "fulfillPhotographer" to true,
        "fulfillStoreB" to true, "defaultFulfill" to "storeB", "storeBindings" to mutableListOf(Rec("storeBId" to b1.id,
            "storeBName" to b1.s("name"), "isDefault" to true, "packageId" to p1.id, "packageItemId" to p1i1.id,
            "packageName" to p1.s("name"), "packageItemName" to p1i1.s("name"), "packageItemPrice" to p1i1.d("storeASettlePrice"))))
    fun binding(sp: Rec, channel: String, name: String, price: Double) = add(onlineBindings, "storeAId" to a1.id,
        "name" to name, "status" to "on", "channel" to channel, "price" to price, "storeAPackageId" to sp.id,
        "storeAPackageName" to sp.s("name"), "storeAPackageServiceType" to sp.s("serviceType"), "storeAPackagePrice" to sp.d("price"),
        "packageName" to "", "packageItemPrice" to null, "packagePrice" to null)
    val ob1 = binding(sp2, "douyin", "【抖音】妆造写真单人", 199.0)
    val ob2 = binding(sp1, "meituan", "【美团】新娘跟妆", 599.0)

    // ---- orders of store A 1, one per status ----
    val who = listOf("张小雨" to "13600000001", "李晓彤" to "13600000002", "王思琪" to "13600000003", "赵一鸣" to "13600000004",
        "陈可欣" to "13600000005", "刘佳怡" to "13600000006", "黄子涵" to "13600000007", "周雨桐" to "13600000008", "吴若曦" to "13600000009")
    var n = 0
    fun order(status: String, dayOffset: Long, time: String, vararg f: Pair<String, Any?>): Rec {
        val (name, phone) = who[n++]
        return addOrder("storeAId" to a1.id, "status" to status, "shootTime" to at(dayOffset, time),
            "customerName" to name, "customerPhone" to phone, "createdAt" to seedTime(minOf(dayOffset, 0) - 2), *f)
    }
    fun studioOrder(status: String, dayOffset: Long, time: String, pay: String, paid: Boolean, vararg f: Pair<String, Any?>) =
        order(status, dayOffset, time, "storeBId" to b1.id, "storeBName" to b1.s("name"), "packageId" to p1.id,
            "packageItemId" to p1i1.id, "packageName" to p1.s("name"), "packageItemName" to p1i1.s("name"),
            "amount" to p1i1.d("storeASettlePrice"), "payMethod" to pay, "paidAt" to if (paid) seedTime(minOf(dayOffset, 0) - 1) else "", *f)
    fun onlineOrder(status: String, dayOffset: Long, time: String, ob: Rec, sp: Rec, verify: String, vararg f: Pair<String, Any?>) =
        order(status, dayOffset, time, "storeAPackageId" to sp.id, "packageName" to sp.s("name"), "serviceType" to sp.s("serviceType"),
            "storeBId" to null, "amount" to ob.d("price"), "verifyStatus" to verify, "onlineChannel" to ob.s("channel"),
            "onlinePrice" to ob.d("price"), "onlinePackageId" to ob.id, "onlinePackageName" to ob.s("name"),
            "makeupTime" to at(dayOffset, LocalTime.parse(time).minusHours(1).toString()),
            "verifyEvidence" to listOf(Rec("kind" to "order_detail", "url" to seedImage(grey, 120, 200)),
                Rec("kind" to "verify_code", "url" to seedImage(grey, 120, 200))), *f)

    val o1 = onlineOrder("pending_verify", 1, "14:00", ob1, sp2, "pending")
    onlineOrder("pending_verify", 3, "10:00", ob2, sp1, "rejected", "aiMismatch" to 1, "remark" to "截图金额与套餐不符")
    studioOrder("pending_payment", 2, "10:00", "wechat", false, "expireAt" to at(1, "23:59"))
    val o4 = onlineOrder("pending_dispatch", 0, "15:30", ob1, sp2, "approved", "payMethod" to "credit")
    val o5 = studioOrder("pending_shoot", 0, "11:00", "credit", true, "serviceType" to "both", "makeupArtistId" to mk1.id,
        "makeupTime" to at(0, "10:00"), "makeupSettlePrice" to 80.0,
        "shootLocation" to Rec("address" to b1.s("address"), "name" to b1.s("name"), "lat" to b1.d("lat"), "lng" to b1.d("lng")))
    val o6 = studioOrder("arrived", 0, "09:00", "credit", true, "photographerId" to ph1.id, "makeupArtistId" to mk1.id,
        "serviceType" to "both", "makeupTime" to at(0, "08:00"), "makeupStartedAt" to "${day()} 08:05:00",
        "makeupDoneAt" to "${day()} 08:50:00", "makeupConfirmed" to 1, "makeupSettlePrice" to 80.0)
    val o7 = studioOrder("pending_select", -1, "14:00", "wechat", true, "photographerId" to ph1.id)
    val o8 = studioOrder("completed", -5, "10:00", "wechat", true, "photographerId" to ph1.id,
        "photos" to mutableListOf(seedImage(sky, 120, 160), seedImage(sand, 120, 160)))
    val o9 = studioOrder("cancelled", -1, "16:00", "wechat", false, "remark" to "顾客取消")
    listOf(o5, o6, o7, o8).forEach { addBill(it, it.s("paidAt").take(10)) }

    // ---- refunds ----
    fun refund(o: Rec, status: String, reason: String, storeBId: Long) = add(refunds, "storeAId" to a1.id, "orderId" to o.id,
        "storeBId" to storeBId, "amount" to o.d("amount"), "shootTime" to o.s("shootTime"), "status" to status,
        "customerName" to o.s("customerName"), "customerPhone" to o.s("customerPhone"), "orderNo" to o.s("orderNo"),
        "packageName" to o.s("packageName"), "storeBName" to o.s("storeBName"), "reason" to reason, "rejectReason" to "",
        "createdAt" to seedTime(-1))
    refund(o7, "pending", "对拍摄效果不满意", b1.id)
    refund(o4, "a_approved", "行程有变，无法到店", 0L)
    refund(o9, "rejected", "临时有事", b1.id).patch("rejectReason" to "已超过可退款时间")

    // ---- reviews (B: studio, C: photographer, A: this store's makeup) ----
    fun review(type: String, stars: Int, content: String, sub: Rec, vararg f: Pair<String, Any?>) = add(reviews,
        "orderId" to o8.id, "storeAId" to a1.id, "storeBId" to b1.id, "targetType" to type, "stars" to stars, "subRatings" to sub,
        "content" to content, "images" to mutableListOf<String>(), "reply" to "", "createdAt" to seedTime(-4),
        "customerName" to o8.s("customerName"), "photographerName" to null, "packageName" to o8.s("packageName"), *f)
    review("B", 5, "环境很好，出片满意。", Rec("shootQuality" to 5, "retouch" to 4, "storeEnv" to 5), "images" to mutableListOf(seedImage(sky)))
    review("C", 5, "摄影师很会引导动作。", Rec("poseGuide" to 5, "emotionValue" to 5), "photographerName" to ph1.s("name"))
    review("A", 4, "妆面自然，化妆师很细心。", Rec("makeupSatisfaction" to 4, "hygiene" to 5))

    // ---- staff applications, messages, notices ----
    add(staffApplications, "storeAId" to a1.id, "name" to "小林", "phone" to "13800000009", "status" to "pending", "createdAt" to seedTime(-1))
    add(staffApplications, "storeAId" to a1.id, "name" to "客服小李", "phone" to "13800000002", "status" to "approved", "createdAt" to seedTime(-30))
    add(messages, "storeAId" to a1.id, "title" to "订单已到店", "content" to "顾客${o6.s("customerName")}已到店。", "orderId" to o6.id, "createdAt" to seedTime(-1))
    add(messages, "storeAId" to a1.id, "title" to "新订单待核验", "content" to "抖音订单待核验，请尽快处理。", "orderId" to o1.id, "createdAt" to now())
    add(notices, "storeAId" to a1.id, "title" to "平台通知", "content" to "节假日期间请提前确认化妆师排班。", "createdAt" to seedTime(-2))

    // ---- an online package bound to a studio's package (the platform option when verifying) ----
    add(onlineBindings, "storeAId" to a1.id, "name" to "【美团】清新写真单人", "status" to "on", "channel" to "meituan", "price" to 359.0,
        "storeAPackageId" to null, "storeAPackageName" to "", "storeAPackageServiceType" to null, "storeAPackagePrice" to null,
        "packageName" to p1.s("name"), "packagePrice" to p1.d("price"), "packageItemPrice" to p1i1.d("price"),
        "storeBId" to b1.id, "packageId" to p1.id, "packageItemId" to p1i1.id)
}

/** "yyyy-MM-dd 10:00:00" of today + [offset] days, for seed createdAt values. */
private fun Db.seedTime(offset: Long): String = "${day(offset)} 10:00:00"
