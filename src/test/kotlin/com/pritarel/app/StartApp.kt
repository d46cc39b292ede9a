package com.pritarel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.pritarel.app.ui.nav.Route
import org.junit.Test
import java.io.File

/**
 * The README's start command (not part of `mvn test`): MainActivity under Robolectric against the stub
 * server, signing in on the login page; prints the text of each first screen and saves it as a PNG
 * under target/start/.
 */
class StartApp : AppTest(phone = null) {

    private fun show(name: String) {
        repeat(6) { Thread.sleep(300); compose.waitForIdle() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        println("== $name ==\n" + texts.joinToString(" | "))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        println("Stub backend at ${com.pritarel.app.core.AppConfig.BASE_URL}")
        show("1-login")
        click("密码登录")
        type("请输入手机号", OWNER)
        type("请输入密码", PASSWORD)
        click("登录")
        waitFor { top == Route.Home }
        show("2-home")
        listOf("订单" to "3-orders", "消息" to "4-messages", "我的" to "5-mine").forEach { (tab, name) ->
            click(tab)
            show(name)
        }
    }
}
