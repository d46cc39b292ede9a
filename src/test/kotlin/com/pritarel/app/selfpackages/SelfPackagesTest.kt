/*
 * Tests the self-run packages page against the stub. SelfPackagesBase opens the page through the
 * navigator and reads package rows back from stub.db; SelfPackagesTest drives the list and the
 * edit sheet as OWNER, and SelfPackagesCsTest, signed in as CS, calls the view model directly.
 * Options in the sheet and in drop-down menus are clicked through their semantics click action,
 * limited to nodes inside a dialog or popup, since the lower rows lie outside Robolectric's
 * window. Each test ends by comparing the stub's records with what the sheet saved.
 */
package com.pritarel.app.selfpackages

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.selfpackages.ASelfPackagesViewModel
import com.pritarel.stub.Rec
import com.pritarel.stub.solidPng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.imageio.ImageIO

/** Opens 自营套餐 as Mine does; seed: 28 新娘跟妆 (makeup, preset), 29 妆造写真单人套餐 (studio 6, package 12, item 10). */
abstract class SelfPackagesBase(phone: String) : AppTest(phone) {
    /**
     * Returns the ViewModel held in the activity's ViewModelStore, creating it if none is stored.
     */
    val vm get() = ViewModelProvider(compose.activity)[ASelfPackagesViewModel::class.java]

    fun open() {
        onMain { ServiceLocator.navigator.push(Route.ASelfPackages) }
        // Waits for package 29's name, so the seeded list has loaded before any click.
        waitText("妆造写真单人套餐")
    }

    /**
     * Returns null once the package is deleted, which the delete tests rely on.
     */
    fun pkg(id: Long): Rec? = stub.db.selfPackages.firstOrNull { it.id == id }
}

class SelfPackagesTest : SelfPackagesBase(OWNER) {

    /**
     * Clicks the [index]th clickable node showing [text] (in the open sheet when [sheet]) through its click
     * action: the sheet's lower rows lie past Robolectric's small window.
     */
    private fun tap(text: String, index: Int = 0, sheet: Boolean = true, sub: Boolean = false) {
        // Matching by substring lets a caller pass only part of a label, as with 双人版.
        var m = hasText(text, substring = sub) and hasClickAction()
        if (sheet) m = m and hasAnyAncestor(isDialog())
        // Waits until there are more than index matches, so index 1 waits for a second match.
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > index }
        // The click action runs without touch input, so it works on rows outside the visible
        // window.
        compose.onAllNodes(m)[index].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Picks an option of the open drop-down menu. */
    private fun pick(text: String, sub: Boolean = false) {
        // The popup ancestor keeps the match to menu options rather than the field that shows the
        // same text.
        val m = hasText(text, substring = sub) and hasClickAction() and hasAnyAncestor(isPopup())
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun save(expect: String) { tap("保存"); waitText(expect) }

    /** Opens the edit sheet of package 29 and waits for its studio load. */
    private fun edit29() {
        // Package 28 comes first in the list, so the second 编辑 belongs to package 29.
        tap("编辑", 1, sheet = false)
        waitText("编辑套餐")
        gone("正在加载套餐...")
    }

    /**
     * Each binding becomes [storeBId, packageId, packageItemId, isDefault], so it can be compared
     * in one assertion.
     */
    private fun bindings(id: Long) = pkg(id)!!.recs("storeBindings")
        .map { listOf(it.l("storeBId"), it.l("packageId"), it.l("packageItemId"), it.b("isDefault")) }

    @Test
    fun listsPackagesWithTheirDetails() {
        open()
        waitText("新娘跟妆")
        waitText("预设")
        // Both seeded packages are on sale.
        assertEquals(2, compose.onAllNodesWithText("已上架").fetchSemanticsNodes().size)
        waitText("¥699 · 仅妆造 · 妆造 2小时 · 化妆师工资 ¥200")
        waitText("本店自履约（纯妆造）")
        waitText("¥299 · 妆造+拍摄 · 妆造 1小时 · 化妆师工资 ¥80")
        waitText("摄影师 · 手动派单驻店摄影师\n摄影店 · 光影摄影馆 合作价¥299（默认）（默认：摄影店）")
    }

    @Test
    fun createsAPackageAfterEachValidationMessage() {
        open()
        tap("＋ 新建套餐", sheet = false)
        waitText("新建套餐")
        save("请填写套餐名称")
        // 41 characters is one over the 40-character name limit; the durations below use 21
        // against 20.
        fill("请填写套餐名称", "妆".repeat(41))
        save("套餐名称不能超过40字")
        fill("妆".repeat(41), "汉服跟拍")
        save("请填写正确的套餐价格")
        fill("元", "199")
        fill("如：2小时", "长".repeat(21))
        save("拍摄时长不能超过20字")
        fill("长".repeat(21), "2小时")
        fill("选填，如：1小时（最多20字）", "久".repeat(21))
        save("妆造时长不能超过20字")
        fill("久".repeat(21), "1小时")
        fill("元，派化妆师时默认结算", "-5")
        save("化妆师工资不能为负数")
        fill("-5", "100")
        save("请勾选履约方（摄影师或摄影店）")
        // Turning the studio option on asks for a studio in each row, and turning it off again
        // leaves only the photographer.
        tap("摄影店 · 绑定承接店套餐")
        save("请为每行选择摄影店")
        tap("摄影店 · 绑定承接店套餐")
        tap("摄影师 · 手动派单驻店摄影师")
        pickImage("封面", solidPng(0x336699, 80, 30))
        tap("保存")
        waitFor { stub.db.selfPackages.size == 3 }
        gone("新建套餐")
        val p = stub.db.selfPackages.last()
        // The field values are read in the same order as the expected list.
        assertEquals(listOf("汉服跟拍", "both", "2小时", "1小时", "on"), listOf("name", "serviceType", "duration", "makeupDuration", "status").map { p.s(it) })
        assertEquals(listOf(199.0, 100.0), listOf(p.d("price"), p.d("makeupWage")))
        assertTrue(p.b("fulfillPhotographer") && !p.b("fulfillStoreB") && p.l("isPreset") == 0L)
        // the 80×30 picture went out cropped to 4:3
        assertEquals(40 to 30, ImageIO.read(stub.db.image(p.s("cover").removePrefix("/api/img/"))!!.second.inputStream()).run { width to height })
    }

    @Test
    fun fillsFromATemplateThenCopiesAPresetWithItsCover() {
        open()
        tap("＋ 新建套餐", sheet = false)
        tap("参考热门汉服套餐，点击填入")
        pick("汉服妆造+外景跟拍（1小时） · ¥238 起")
        waitText("已填入模板，请核对价格与履约方")
        listOf("汉服妆造+外景跟拍（1小时）", "238", "约 1 小时", "约 1.5 小时", "汉服妆造 + 汉服 1 套 + 外景跟拍 1 小时 + 精修 9 张").forEach { waitText(it) }
        tap("选择预设（生成新套餐）")
        pick("新娘跟妆 · ¥699")
        waitText("已套用预设，可调整后保存为新套餐")
        waitText("新娘妆一次，含发型")
        tap("保存")
        waitFor { stub.db.selfPackages.size == 3 }
        val copy = stub.db.selfPackages.last()
        val preset = pkg(28)!!
        assertEquals(listOf("新娘跟妆", "makeup", "2小时"), listOf(copy.s("name"), copy.s("serviceType"), copy.s("makeupDuration")))
        assertEquals(0L, copy.l("isPreset"))
        // the preset's /api/img/ cover went out inlined, so the copy holds its own image with the same bytes
        assertNotEquals(preset.s("cover"), copy.s("cover"))
        assertArrayEquals(stub.db.image(preset.s("cover").removePrefix("/api/img/"))!!.second,
            stub.db.image(copy.s("cover").removePrefix("/api/img/"))!!.second)
    }

    @Test
    fun editKeepsTheStudioBindings() {
        open()
        edit29()
        // The price field shows 299.0, the seeded price as a double.
        fill("299.0", "329")
        tap("保存")
        waitFor { pkg(29)!!.d("price") == 329.0 }
        // A price-only edit must leave package 29's single default binding as it was.
        assertEquals(listOf(listOf(6L, 12L, 10L, true)), bindings(29))
        assertTrue(pkg(29)!!.b("fulfillPhotographer"))
    }

    @Test
    fun presetIsWrittenAfterTheSave() {
        open()
        edit29()
        // The sheet's only toggle is taken as the preset switch.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        tap("保存")
        waitFor { pkg(29)!!.l("isPreset") == 1L }
        // Both 28 and 29 show the preset label once the list reloads.
        waitFor { compose.onAllNodesWithText("预设").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun bindsPartnerStudios() {
        // Studio 7 is accepted so it appears among the partner studios.
        stub.db.cooperations.first { it.l("storeBId") == 7L }["status"] = "accepted"
        open()
        edit29()
        tap("＋ 添加摄影店（最多 20 家）")
        tap("选择摄影店")
        pick("拾光写真馆")
        tap("请选择可用套餐")
        pick("汉服古风套餐")
        // The first 单人版 node is the first row's item, so that row moves to 双人版 (item 11) and the
        // new row keeps item 0.
        tap("单人版")
        pick("双人版", sub = true)
        // The second 设为默认 is the new row's, so studio 7 becomes the default.
        tap("设为默认", 1)
        tap("＋ 添加摄影店（最多 20 家）")
        tap("选择摄影店")
        pick("光影摄影馆")
        // Adding studio 6 a second time must be refused on save.
        save("同一摄影店不要重复添加")
        // The third 删除 removes the duplicate third row.
        tap("删除", 2)
        tap("保存")
        waitFor { bindings(29).size == 2 }
        assertEquals(listOf(listOf(6L, 12L, 11L, false), listOf(7L, 14L, 0L, true)), bindings(29))
        waitText("光影摄影馆 合作价¥459（备选）、拾光写真馆 合作价¥389（默认）", sub = true)
    }

    @Test
    fun aFailedStudioLoadBlocksTheSaveUntilRetried() {
        // Without studio 6 its package load fails, but the existing binding has to be kept.
        val studio = stub.db.storesB.first { it.id == 6L }
        stub.db.storesB.remove(studio)
        open()
        edit29()
        waitText("套餐加载失败，原绑定已保留，请重试")
        save("摄影店套餐加载失败，请先重试加载")
        stub.db.storesB.add(studio)
        tap("重试加载套餐")
        gone("重试加载套餐")
        gone("正在加载套餐...")
        tap("保存")
        gone("编辑套餐")
        // After the retry, the save writes back the unchanged binding.
        assertEquals(listOf(listOf(6L, 12L, 10L, true)), bindings(29))
    }

    @Test
    fun listsDelistsAndDeletesAfterConfirmation() {
        open()
        tap("下架", sheet = false)
        waitFor { pkg(28)!!.s("status") == "off" }
        waitText("已下架")
        tap("上架", sheet = false)
        waitFor { pkg(28)!!.s("status") == "on" }
        // the server is on before the app has its answer: wait for the toggle's reload (both rows offer 下架), else
        // it can run beside the delete's and its older list, with 新娘跟妆, land last
        waitFor { compose.onAllNodesWithText("下架").fetchSemanticsNodes().size == 2 }
        tap("删除", sheet = false)
        waitText("确定删除「新娘跟妆」吗？删除后不可恢复。")
        tap("取消")
        // Cancelling the dialog must leave package 28 in place.
        assertTrue(pkg(28) != null)
        tap("删除", sheet = false)
        tap("确定")
        waitFor { pkg(28) == null }
        gone("新娘跟妆")
    }
}

/**
 * As CS the list is read-only, and every write is refused with a toast.
 */
class SelfPackagesCsTest : SelfPackagesBase(CS) {

    @Test
    fun customerServiceOnlyReads() {
        open()
        // None of the owner's actions is shown to CS.
        listOf("＋ 新建套餐", "编辑", "下架", "删除").forEach { assertTrue(compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
        // Clears earlier toasts so only the two refusals below are counted.
        toasts.clear()
        onMain { vm.toggle(vm.state.value.list.first()) }
        onMain { vm.openAdd() }
        // Each direct call gives one refusal toast, two in all.
        assertEquals(List(2) { "仅店主可修改，请切换为店主身份" }, toasts.toList())
        // The refused openAdd leaves the edit panel closed.
        assertTrue(!vm.state.value.panelOpen)
        // The refused toggle leaves package 28 on sale.
        assertEquals("on", pkg(28)!!.s("status"))
    }
}
