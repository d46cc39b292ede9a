/*
 * Renders the bill list screen with a pay-method tab row, a date-range filter with reset and
 * export buttons, a totals card and one card per bill, all drawn from the state flow of
 * BillsViewModel. Every user action is forwarded to the view model, and the screen recomposes
 * whenever the collected state changes. On first composition it calls initDates before load, so
 * the dates are set before the first load runs. Export hands back a file name, bytes, a count text
 * and a capped flag. saveAndOpen then writes the bytes to the cache and opens the file in an
 * external viewer through a FileProvider URI.
 */
package com.pritarel.app.ui.bills

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.BillItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format
import java.io.File

@Composable
fun BillsScreen() {
  // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so state survives
  // recomposition and configuration changes rather than being rebuilt.
  val viewModel: BillsViewModel = viewModel()
  // Each new emission of the state flow triggers recomposition, and every section below reads from
  // this single snapshot.
  val state by viewModel.state.collectAsState()
  val navigator = ServiceLocator.navigator
  val context = LocalContext.current

  // Init default dates then load list.
  LaunchedEffect(Unit) {
    // Keyed on Unit, the effect runs once each time the screen enters composition, not on every
    // recomposition.
    viewModel.initDates()
    viewModel.load()
  }

  PageScaffold(
    title = "账单管理",
    showBack = true,
    onBack = { navigator.pop() },
    false,
  ) {
    // weight(1f) lets the list take the space the scaffold's content layout leaves, so it scrolls
    // inside that area instead of measuring unbounded.
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
      // --- Type tab ---
      item {
        Row(
          modifier = Modifier.fillMaxWidth()
            .background(Pal.paper)
            .padding(horizontal = rpx(24), vertical = rpx(20)),
          horizontalArrangement = Arrangement.spacedBy(rpx(16)),
          verticalAlignment = Alignment.Top,
        ) {
          // A tab is highlighted when its value equals state.type, and tapping it passes that same
          // value to setType.
          listOf("" to "全部", "wechat" to "微信支付", "credit" to "记账").forEach { (value, label) ->
            val selected = state.type == value
            // Equal weights split the row width evenly across the three tabs. Clipping before
            // background and clickable keeps both the fill and the ripple inside the rounded
            // corners.
            Box(
              modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(rpx(12)))
                .background(if (selected) Pal.brand else Pal.white)
                .clickable { viewModel.setType(value) }
                .padding(vertical = rpx(20)),
              contentAlignment = Alignment.Center,
            ) {
              Text(
                label,
                color = if (selected) Pal.white else Pal.ink65,
                fontSize = rpxText(26),
              )
            }
          }
        }
      }

      // --- Filter card ---
      item {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
          // The picked date string goes straight to the setter. Whether that triggers a reload is
          // decided by the view model.
          FilterRow(
            label = "开始日期",
            value = state.startDate,
            placeholder = "选择开始日期",
            onPick = { viewModel.setStartDate(it) },
          )
          Spacer(Modifier.height(rpx(16)))
          FilterRow(
            label = "结束日期",
            value = state.endDate,
            placeholder = "选择结束日期",
            onPick = { viewModel.setEndDate(it) },
          )
          Spacer(Modifier.height(rpx(24)))
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Box(
              modifier = Modifier
                .clip(RoundedCornerShape(rpx(12)))
                .border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(12)))
                .clickable { viewModel.clearFilter() }
                .padding(horizontal = rpx(32), vertical = rpx(16)),
              contentAlignment = Alignment.TopStart,
            ) {
              Text("重置", color = Pal.ink65, fontSize = rpxText(26))
            }
            // While state.exporting is true, the button dims and clickable is disabled, so
            // repeated taps cannot start a second export.
            Box(
              modifier = Modifier
                .clip(RoundedCornerShape(rpx(12)))
                .background(if (state.exporting) Pal.brand30 else Pal.brand)
                .clickable(enabled = !state.exporting) {
                  // The lambda captures the composition's context and runs when the view model
                  // delivers the export result.
                  viewModel.export { fileName, bytes, count, capped ->
                    saveAndOpen(context, fileName, bytes, count, capped)
                  }
                }
                .padding(horizontal = rpx(32), vertical = rpx(16)),
              contentAlignment = Alignment.TopStart,
            ) {
              Text(if (state.exporting) "导出中..." else "导出账单明细", color = Pal.onBrand, fontSize = rpxText(26))
            }
          }
        }
      }

      // --- Summary card ---
      item {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
          Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = rpx(16)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            SummaryItem(state.totalWechatText, "已支付合计", Modifier.weight(1f), price = true)
            SummaryItem(state.totalCreditText, "记账合计", Modifier.weight(1f), price = true)
            SummaryItem(state.count.toString(), "账单笔数", Modifier.weight(1f), price = false)
          }
        }
      }

      item { SectionTitle("账单明细（${state.count}）") }

      when {
        // The loading placeholder appears only when there is nothing to show. During a reload with
        // rows already present, the old rows stay visible.
        state.loading && state.list.isEmpty() -> item(content = BillsSingletons.loadingItem)
        state.list.isEmpty() -> item(content = BillsSingletons.emptyItem)
        else -> {
          // LazyColumn keys must be unique, so two bills sharing an id would throw. The key also
          // keeps each row's state attached to its bill when the list changes order.
          items(state.list, key = { it.id }) { item ->
            BillCard(item, viewModel.payMethodText(item.payMethod))
          }
          // The footer spacer is added only after real rows, never under the loading or empty
          // items.
          item(content = BillsSingletons.footerSpacer)
        }
      }
    }
  }
}

@Composable
private fun FilterRow(label: String, value: String, placeholder: String, onPick: (String) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The fixed 160 label width lines up both date fields at the same x position.
    Text(label, modifier = Modifier.width(rpx(160)), color = Pal.ink45, fontSize = rpxText(26))
    Box(Modifier.weight(1f)) {
      DatePickField(value = value, placeholder = placeholder, onValueChange = onPick)
    }
  }
}

@Composable
private fun SummaryItem(text: String, label: String, modifier: Modifier, price: Boolean) {
  Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
    Text(text, color = if (price) Pal.amber else Pal.ink, fontSize = rpxText(34), fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
    Spacer(Modifier.height(rpx(8)))
    Text(label, color = Pal.ink45, fontSize = rpxText(22))
  }
}

@Composable
internal fun BillCard(item: BillItem, payMethodText: String) {
  // Only the payMethod "wechat" maps to the "paid" tag status. Every other value, including
  // "credit", gets "pending_payment", while the tag text comes from the caller.
  val isWechat = item.payMethod == "wechat"
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    // Header: store + tag
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = rpx(8)),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) with a single line and an ellipsis lets a long store name shrink, so the tag
      // beside it stays fully visible.
      Text(
        text = item.storeBName,
        modifier = Modifier.weight(1f),
        color = Pal.ink,
        fontSize = rpxText(30),
        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
        fontFamily = serifFamily,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.width(rpx(16)))
      StatusTag(status = if (isWechat) "paid" else "pending_payment", text = payMethodText)
    }
    Spacer(Modifier.height(rpx(12)))
    BillRow("套餐", item.packageName)
    BillRow("账单时间", Format.billDateText(item.billDate))
    BillRow("顾客", item.customerName)
    Spacer(Modifier.height(rpx(16)))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      // The order number shrinks and ellipsizes the same way, so the amount on the right is never
      // pushed off the card.
      Text(
        item.orderNo,
        modifier = Modifier.weight(1f),
        color = Pal.ink45,
        fontSize = rpxText(22),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.width(rpx(16)))
      Text(Format.formatMoney(item.amount), color = Pal.amber, fontSize = rpxText(30), fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
    }
  }
}

@Composable
private fun BillRow(label: String, value: String) {
  Row(Modifier.fillMaxWidth().padding(top = rpx(10)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The fixed 150 width aligns the value column across the three rows.
    Text(label, modifier = Modifier.width(rpx(150)), color = Pal.ink45, fontSize = rpxText(24))
    Text(value, modifier = Modifier.weight(1f), color = Pal.ink, fontSize = rpxText(24))
  }
}

private fun saveAndOpen(context: Context, fileName: String, bytes: ByteArray, count: String, capped: Boolean) {
  // The hint is appended to both success toasts but not to the write-failure toast. When capped is
  // false it adds nothing.
  val cappedHint = if (capped) "\n\n注意：账单超过 5000 条，本次仅导出最新 5000 条。" else ""
  // The IOException handler sits before the general Exception handler because IOException is a
  // subclass; reversing the order would mean the write-failure toast never shows.
  try {
    // Save to cache/exports.
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(dir, fileName)
    // writeBytes replaces any earlier export with the same file name.
    file.writeBytes(bytes)
    // The authority must match a FileProvider declared in the manifest whose paths cover
    // cache/exports. Otherwise getUriForFile throws, and the general handler below catches it.
    val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
      // The read grant lets the receiving app open the content URI without any storage permission
      // of its own.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
    // The toast is shown only after startActivity returns, and an empty count skips it entirely.
    if (count.isNotEmpty()) AppEvents.toast("已导出 $count 条账单$cappedHint")
  } catch (_: java.io.IOException) {
    // Writing the file failed: nothing was saved.
    AppEvents.toast("导出失败，文件未能保存")
  } catch (_: Exception) {
    // Any other exception, while building the URI or starting the viewer, ends here, including
    // when no installed app can open the spreadsheet type.
    AppEvents.toast("导出成功，文件已保存至应用缓存目录$cappedHint")
  }
}
