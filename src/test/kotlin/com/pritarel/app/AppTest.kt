package com.pritarel.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.frozenBool
import com.pritarel.app.data.model.profileObject
import com.pritarel.app.ui.nav.Route
import com.pritarel.stub.StubServer
import com.pritarel.stub.solidPng
import coil3.SingletonImageLoader
import coil3.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer

/**
 * Base of the app's tests: a fresh stub server on a free port of 127.0.0.1, the app pointed at it,
 * signed in through the app's own AuthApi when [phone] is given, then MainActivity started.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // real image decoding and encoding for the pickers and Coil
abstract class AppTest(private val phone: String? = OWNER, private val start: Route = Route.Home) {
    lateinit var stub: StubServer

    /** Every toast shown since the test began (a toast stays on screen for 2 s only). */
    val toasts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val stubRule = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                // The native runtime sets up its JNI constants (java.nio buffers) on first use, and two threads doing
                // that at once abort the JVM: use them here, before the app's threads (UI, Coil's decoders) race to it.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
                stub = StubServer()
                AppConfig.BASE_URL = "http://127.0.0.1:${stub.start()}"
                val recorder = CoroutineScope(Dispatchers.Unconfined).launch { AppEvents.toasts.collect { toasts += it } }
                try {
                    phone?.let { signIn(it) }
                    base.evaluate()
                } finally {
                    recorder.cancel()
                    stub.stop()
                }
            }
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubRule).around(compose)

    /** Signs in with the seeded password, as the login page does, and opens [start]. */
    fun signIn(phone: String) = runBlocking {
        val r = ServiceLocator.authApi.loginPassword(phone, PASSWORD)
        val user = AppJson.instance.encodeToJsonElement(UserDto.serializer(), r.user) as JsonObject
        ServiceLocator.session.setLogin(r.token, user, r.profileObject, r.frozenBool)
        ServiceLocator.navigator.replaceRoot(start)
    }

    /** Waits until [text] is on screen or was toasted (substring match when [sub]); returns its first node. */
    fun waitText(text: String, sub: Boolean = false, timeout: Long = 15_000): SemanticsNodeInteraction {
        val match = { t: String -> if (sub) text in t else t == text }
        compose.waitUntil(timeout) {
            compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() || toasts.toList().any(match)
        }
        synchronized(toasts) { toasts.firstOrNull(match)?.let { toasts.remove(it) } }  // each toast answers one wait
        return compose.onAllNodesWithText(text, substring = sub)[0]
    }

    /** Clicks the first clickable node that shows [text]. */
    fun click(text: String, sub: Boolean = false) {
        val m = hasText(text, substring = sub) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Clicks [text] inside the open dialog. */
    fun inDialog(text: String) {
        val m = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m)[0].performClick()
        compose.waitForIdle()
    }

    /** Waits for app state that no node shows, letting the main looper run in between. */
    fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    /** Fails if [text] shows within [ms]: a late answer that the app must drop (see StubServer.hold). */
    fun staysAway(text: String, ms: Long = 2_000) = assertFalse("$text is shown", runCatching {
        compose.waitUntil(ms) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }.isSuccess)

    fun gone(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Runs [block] on the main thread, e.g. a navigator call. */
    fun onMain(block: () -> Unit) {
        compose.runOnUiThread(block)
        compose.waitForIdle()
    }

    /**
     * Picks [png] through the app's own picker: taps the picture beside [label], 从相册选择, answers the
     * gallery's activity result with the file, then confirms the crop overlay.
     */
    fun pickImage(label: String, png: ByteArray = solidPng(0x336699, 40, 30)) {
        waitText(label)
        val row = compose.onAllNodesWithText(label, useUnmergedTree = true)[0].apply { runCatching { performScrollTo() } }
            .fetchSemanticsNode().boundsInRoot
        val targets = compose.onAllNodes(hasClickAction())
        val i = targets.fetchSemanticsNodes().indexOfLast {  // last: an open panel's nodes come after the page's
            it.boundsInRoot.left >= row.right - 1 && it.boundsInRoot.top <= row.bottom && it.boundsInRoot.bottom >= row.top }
        targets[i].performClick()
        click("从相册选择")
        val file = File(compose.activity.cacheDir, "picked.png").apply { writeBytes(png) }
        val shadow = shadowOf(compose.activity)
        val asked = shadow.nextStartedActivityForResult
        onMain { shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        inDialog("确定")
    }

    /** The picture that the app's RemoteImage (Coil) loaded from the stub for a URL ending in [path]. */
    fun loadedImage(path: String): Bitmap {
        val cache = SingletonImageLoader.get(compose.activity).memoryCache!!
        waitFor { cache.keys.any { it.key.endsWith(path) } }
        return cache[cache.keys.first { it.key.endsWith(path) }]!!.image.toBitmap().copy(Bitmap.Config.ARGB_8888, false)
    }

    /** Replaces the text of the [index]th field that shows [old] (its value, or its placeholder when empty). */
    fun fill(old: String, new: String, index: Int = 0) {
        val m = hasSetTextAction() and hasText(old)
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > index }
        compose.onAllNodes(m)[index].performTextReplacement(new)
    }

    fun type(placeholder: String, text: String) = waitText(placeholder).performTextInput(text)

    /** Signs in by SMS code on the login page, with the code the stub sent unless [code] gives another. */
    fun signInByCode(phone: String, code: () -> String = { stub.db.lastCode(phone)!! }) {
        type("请输入手机号", phone)
        click("获取验证码")
        waitText("验证码已发送")
        type("请输入验证码", code())
        click("登录")
    }

    fun clipboard(): String = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    val top: Route get() = ServiceLocator.navigator.stack.value.last().route

    companion object {
        const val OWNER = "13800000001"
        const val CS = "13800000002"
        const val PASSWORD = "123456"
    }
}
