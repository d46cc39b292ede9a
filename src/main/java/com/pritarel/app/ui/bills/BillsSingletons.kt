/*
 * Three fixed composable item bodies for the bills lazy list: a loading hint, a hint shown when
 * the filter matches no bills, and bottom padding. Each is a single shared lambda, so every use
 * gets the same instance.
 */
package com.pritarel.app.ui.bills

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.rpx

object BillsSingletons {
  // 列表加载中的占位项
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
      EmptyHint("加载中...")
  }

  // 筛选结果为空时的占位项
  internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
      EmptyHint("当前筛选条件下暂无账单")
  }

  // 列表底部留白
  internal val footerSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(rpx(40)))
  }
}
