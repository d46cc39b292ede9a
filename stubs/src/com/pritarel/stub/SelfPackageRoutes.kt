// Part of the stand-in backend for tests and local runs, not the real server.
package com.pritarel.stub

private val SERVICE_TYPES = listOf("makeup" to "仅妆造", "photography" to "仅拍摄", "both" to "妆造+拍摄")

/** Self-run packages of the signed-in store A, plus the cooperations and studio packages their bindings pick from. */
fun registerSelfPackageRoutes(s: StubServer) {
    s.route("GET", "/api/store-a/self-packages") { req ->
        json("list" to req.db.selfPackages.filter { it.l("storeAId") == req.storeAId },
            "serviceTypes" to SERVICE_TYPES.map { (v, l) -> Rec("value" to v, "label" to l) })
    }
    s.route("POST", "/api/store-a/self-packages") { req ->
        val p = Rec("id" to 0L, "storeAId" to req.ownerStoreAId(), "isPreset" to 0, "status" to "on")
        fill(req, p)
        p["id"] = req.db.nextId()
        req.db.selfPackages += p
        json("package" to p)
    }
    s.route("PUT", "/api/store-a/self-packages/{id}") { req -> json("package" to fill(req, req.selfPackage())) }
    s.route("POST", "/api/store-a/self-packages/{id}/preset") { req ->
        req.selfPackage()["isPreset"] = if (req.bool("preset") == true) 1 else 0
    }
    s.route("POST", "/api/store-a/self-packages/{id}/toggle") { req ->
        val p = req.selfPackage()
        p["status"] = if (p.s("status") == "off") "on" else "off"
    }
    s.route("DELETE", "/api/store-a/self-packages/{id}") { req -> req.db.selfPackages.remove(req.selfPackage()); ok() }

}

/** Writes are the owner's; customer service gets a 403. */
private fun Req.ownerStoreAId(): Long = if ("owner" in user.list("aRoles")) storeAId else fail(403, "仅店主可修改")

private fun Req.selfPackage(): Rec =
    db.selfPackages.filter { it.l("storeAId") == ownerStoreAId() }.need(paramLong("id"), "套餐")

/** Sets a package's fields from the create / update body; each bound studio must be an accepted partner. */
private fun fill(req: Req, p: Rec): Rec {
    val type = req.str("serviceType")
    val label = SERVICE_TYPES.firstOrNull { it.first == type }?.second ?: fail(400, "请选择服务类型")
    val name = req.required("name", "请填写套餐名称")
    val bindings = req.arr("stores").orEmpty().map { fromJson(it) as Rec }.map { st ->
        val coop = req.db.cooperations.firstOrNull { it.l("storeAId") == req.storeAId && it.l("storeBId") == st.l("storeBId") &&
            it.s("status") == "accepted" } ?: fail(400, "摄影店未合作")
        val pkg = req.db.packages.firstOrNull { it.id == st.l("packageId") && it.l("storeBId") == coop.l("storeBId") }
            ?: fail(400, "摄影店套餐不存在")
        val item = pkg.recs("items").byId(st.l("packageItemId").takeIf { it > 0 })
        Rec("storeBId" to coop.l("storeBId"), "storeBName" to coop.s("storeBName"), "isDefault" to st.b("isDefault"),
            "packageId" to pkg.id, "packageItemId" to item?.id, "packageName" to pkg.s("name"),
            "packageItemName" to item?.s("name").orEmpty(), "packageItemPrice" to (item ?: pkg)["storeASettlePrice"])
    }
    val photographer = type != "makeup" && req.bool("fulfillPhotographer") == true
    val storeB = type != "makeup" && req.bool("fulfillStoreB") == true && bindings.isNotEmpty()
    return p.patch("name" to name, "serviceType" to type, "serviceTypeText" to label, "price" to (req.double("price") ?: 0.0),
        "duration" to req.str("duration"), "makeupDuration" to req.str("makeupDuration"),
        "makeupWage" to (req.double("makeupWage") ?: 0.0), "includes" to req.str("includes"),
        "description" to req.str("description"), "cover" to req.str("cover"),
        "locations" to (fromJson(req.arr("locations")) ?: mutableListOf<Rec>()), "locationLimit" to req.long("locationLimit"),
        "fulfillPhotographer" to photographer, "fulfillStoreB" to storeB,
        "defaultFulfill" to if (storeB) "storeB" else if (photographer) "photographer" else "",
        "storeBindings" to bindings.toMutableList())
}
