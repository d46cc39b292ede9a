package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// The step indicator row that draws each numbered step with its label, marking the steps done or active.
@Composable internal fun Stepper(step: Int) {
    val steps = listOf("选摄影店", "选套餐", "填信息", "支付方式")
    Row(Modifier.fillMaxWidth().background(Pal.Paper).padding(horizontal = rpx(40), vertical = rpx(32)), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Steps are numbered from 1 (n = i + 1). A step of 0 or below leaves every circle pending,
        // and any value above 4 marks all four as done.
        steps.forEachIndexed { i, name ->
            val n = i + 1
            val done = step > n
            val active = step == n
            // Equal weights give every step the same width, so the circles stay evenly spaced
            // whatever the label length.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(rpx(56)).clip(CircleShape).background(
                    when { done -> Pal.Brand; active -> Pal.Brand; else -> Pal.Ink14 }
                ), contentAlignment = Alignment.Center) {
                    Text(if (done) "✓" else n.toString(), color = if (done || active) Pal.OnBrand else Pal.Ink45, fontSize = rpxText(26), fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(rpx(12)))
                // Only the active step's label is highlighted; labels of done steps stay grey.
                Text(name, color = if (active) Pal.Brand else Pal.Ink45, fontSize = rpxText(22), fontWeight = if (active) FontWeight.Medium else FontWeight.Normal)
            }
        }
    }
}
