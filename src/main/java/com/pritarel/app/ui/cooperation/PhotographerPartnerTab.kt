/*
 * Renders a cooperation tab where a store manages partner makeup artists or photographers: a
 * profession toggle with counts, an add-by-phone action, the current partner list, invite records
 * and join applications. All data comes from the collected state of PhotographerPartnerViewModel,
 * and each button only calls a view-model method; the view model changes state and the screen
 * recomposes from it. Dialogs are state-driven: showAddInput opens the phone input and a non-null
 * removeConfirm opens the removal confirmation. The row composables receive the view model so
 * their actions can call it directly.
 */
package com.pritarel.app.ui.cooperation

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.StoreAPhotographer
import com.pritarel.app.data.model.StoreAPhotographerApplication
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 合作摄影师 / 化妆师 Tab。
 */
@Composable
fun PhotographerPartnerTab() {
  // viewModel() returns the same instance for the current ViewModelStoreOwner, so state is kept
  // across recompositions.
  val vm: PhotographerPartnerViewModel = viewModel()
  val s by vm.state.collectAsState()
  // The Unit key makes onShow run once when the tab enters composition, not on every
  // recomposition; it runs again only if the tab leaves and re-enters composition.
  LaunchedEffect(Unit) { vm.onShow() }
  // Every profession value other than "makeup" gets photographer wording, so "photographer" or an
  // unknown value both show 摄影师 in titles and buttons.
  val pt = if (s.profession == "makeup") "化妆师" else "摄影师"

  // This call site never clears showAddInput on confirm; the dialog stays as long as the state
  // flag is true, and only cancel is wired to closeAddInput here.
  if (s.showAddInput) {
    ModalInput(
      title = "添加$pt",
      message = "输入${pt}手机号：已注册的直接建立合作；未注册的会创建邀请，注册后自动关联。",
      placeholder = "请输入手机号",
      keyboardNumber = true,
      emptyHint = "请输入手机号",
      onConfirm = { v -> vm.add(v) },
      onCancel = vm::closeAddInput,
    )
  }
  // Copying into a local val lets the null check smart-cast and gives the dialog lambdas a fixed
  // partner; a blank name falls back to the phone in the message.
  val rc = s.removeConfirm
  if (rc != null) {
    ModalConfirm(
      title = "解除合作",
      message = "确定解除与「${if (rc.name.isBlank()) rc.phone else rc.name}」的合作吗？",
      onDismiss = vm::closeRemoveConfirm,
      onConfirm = {
        vm.remove(rc.id)
        vm.closeRemoveConfirm()
      },
      confirmText = "解除",
      dangerConfirm = true,
    )
  }

  Column(Modifier.fillMaxWidth()) {
    // While loading, only the hint is shown; the toggle, button and every list are hidden.
    if (s.loading) {
      EmptyHint("加载中...")
    } else {
      // 角色切换
      Row(
        Modifier
          .fillMaxWidth()
          .padding(horizontal = rpx(24), vertical = rpx(16)),
        horizontalArrangement = Arrangement.spacedBy(rpx(14)),
      ) {
        // Each key is both compared with s.profession and passed to switchProfession, and picks
        // its own count, e.g. "makeup" with counts.makeup of 3 renders "化妆师 (3)".
        listOf("makeup" to "化妆师", "photographer" to "摄影师").forEach { (key, label) ->
          val cnt = if (key == "makeup") s.counts.makeup else s.counts.photographer
          val active = s.profession == key
          // weight(1f) splits the row evenly between the two chips; clip precedes background so
          // the fill is rounded, and clickable precedes padding so the padded area is tappable.
          Box(
            Modifier
              .weight(1f)
              .clip(RoundedCornerShape(rpx(12)))
              .background(if (active) Pal.brand else Pal.ink08)
              .clickable { vm.switchProfession(key) }
              .padding(vertical = rpx(16)),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              "$label ($cnt)",
              color = if (active) Pal.white else Pal.ink65,
              fontSize = rpxText(26),
              fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            )
          }
        }
      }

      // 添加按钮
      Box(Modifier.padding(horizontal = rpx(24), vertical = rpx(4))) {
        PrimaryButton("＋ 按手机号添加$pt", onClick = vm::openAddInput)
      }

      // The store limit in the heading is read from state, not fixed here.
      SectionHeader("合作$pt（最多 ${s.maxStores} 家店家）")
      if (s.photographers.isEmpty()) {
        EmptyHint("暂无合作$pt")
      } else {
        s.photographers.forEach { p -> PhotographerRow(p, vm) }
      }

      // Unlike the partner and application sections, the invite section is omitted entirely when
      // empty rather than showing a hint.
      if (s.invites.isNotEmpty()) {
        SectionHeader("邀请记录")
        // Only the invite whose id equals cancellingInviteId gets cancelling = true, so at most
        // one row shows the in-progress label.
        s.invites.forEach { iv ->
          InviteRow(iv, s.cancellingInviteId == iv.id, vm)
        }
      }

      SectionHeader("入驻申请")
      if (s.applications.isEmpty()) {
        EmptyHint("暂无入驻申请")
      } else {
        s.applications.forEach { a -> ApplicationRow(a, vm) }
      }
      Spacer(Modifier.height(rpx(40)))
    }
  }
}

@Composable
private fun SectionHeader(text: String) {
  // Shared heading style for the partner, invite and application sections.
  Text(text, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = rpx(28), vertical = rpx(12)))
}

@Composable
private fun PhotographerRow(p: StoreAPhotographer, vm: PhotographerPartnerViewModel) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(16))) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      RemoteImage(p.avatar, rpx(96))
      Spacer(Modifier.width(rpx(18)))
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            text = p.name.ifBlank { p.phone },
            color = Pal.ink,
            fontSize = rpxText(28),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
          )
          Spacer(Modifier.width(rpx(10)))
          // The badge colour depends on role == "resident" while its text comes from roleText, so
          // label and colour are driven by separate fields.
          Box(
            Modifier
              .background(if (p.role == "resident") Pal.brand else Pal.ink08, RoundedCornerShape(rpx(999)))
              .padding(horizontal = rpx(14), vertical = rpx(4)),
          ) { Text(p.roleText, color = if (p.role == "resident") Pal.onBrand else Pal.ink65, fontSize = rpxText(20)) }
        }
        Spacer(Modifier.height(rpx(6)))
        Text(
          "电话 ${p.phone} · ${if (p.idle) "空闲" else "忙碌"} · 今日 ${p.todayCount} 单",
          color = Pal.ink45,
          fontSize = rpxText(22),
        )
        Spacer(Modifier.height(rpx(4)))
        // A rating appears only when avgRating is above zero; zero or below shows 暂无评分. The if
        // expression is the right operand of the string concatenation.
        Text(
          "接单 ${p.orderCount} · " + if (p.avgRating > 0) "评分 ${p.avgRating}" else "暂无评分",
          color = Pal.ink45,
          fontSize = rpxText(22),
        )
      }
    }
    Spacer(Modifier.height(rpx(14)))
    Row {
      // The label offers the other role: a resident shows 设为兼职, any other role shows 设为驻店; setRole
      // receives the whole partner object.
      PlainButton(
        if (p.role == "resident") "设为兼职" else "设为驻店",
        Modifier.weight(1f).padding(horizontal = rpx(6)),
      ) { vm.setRole(p) }
      // Removal is not immediate: askRemove is called here, while remove itself is only invoked
      // from the confirmation dialog in the tab.
      PlainButton(
        "解除",
        Modifier.weight(1f).padding(horizontal = rpx(6)),
      ) { vm.askRemove(p) }
    }
  }
}

@Composable
private fun InviteRow(iv: CoopInvite, cancelling: Boolean, vm: PhotographerPartnerViewModel) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      RemoteImage(iv.avatar, rpx(72))
      Spacer(Modifier.width(rpx(16)))
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            iv.photographerName.ifBlank { iv.photographerPhone },
            color = Pal.ink,
            fontSize = rpxText(26),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
          )
          Spacer(Modifier.width(rpx(8)))
          Text(iv.roleText, color = Pal.ink45, fontSize = rpxText(20))
        }
        Spacer(Modifier.height(rpx(4)))
        Text("待对方在逐梦者端确认；确认后即建立合作。", color = Pal.ink45, fontSize = rpxText(20))
      }
      // Only "pending" invites are actionable; any status other than pending, accepted or rejected
      // falls through to 已撤回.
      when (iv.status) {
        "pending" -> Text(
          text = if (cancelling) "撤回中..." else "撤回",
          color = if (cancelling) Pal.ink30 else Pal.danger,
          fontSize = rpxText(24),
          modifier = Modifier.clickable(enabled = !cancelling) { vm.cancelInvite(iv.id) }.padding(horizontal = rpx(16), vertical = rpx(10)),
        )
        "accepted" -> Text("已接受", color = Pal.teal, fontSize = rpxText(22))
        "rejected" -> Text("已拒绝", color = Pal.danger, fontSize = rpxText(22))
        else -> Text("已撤回", color = Pal.ink45, fontSize = rpxText(22))
      }
    }
  }
}

@Composable
private fun ApplicationRow(a: StoreAPhotographerApplication, vm: PhotographerPartnerViewModel) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(16))) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      RemoteImage(a.photographerAvatar, rpx(88))
      Spacer(Modifier.width(rpx(18)))
      Column(Modifier.weight(1f)) {
        Text(a.photographerName.ifBlank { a.photographerPhone }, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
        // An applyRole of "resident" shows 驻店; every other value shows 兼职.
        Text("申请身份：" + (if (a.applyRole == "resident") "驻店" else "兼职") + " · ${a.photographerPhone}", color = Pal.ink45, fontSize = rpxText(22))
      }
      // Pending applications get approve and reject actions that call review with true or false;
      // any status other than pending or accepted displays 已拒绝.
      when (a.status) {
        "pending" -> {
          Text(
            "通过",
            color = Pal.ink,
            fontSize = rpxText(26),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable { vm.review(a.id, true) }.padding(horizontal = rpx(16), vertical = rpx(10)),
          )
          Text(
            "拒绝",
            color = Pal.danger,
            fontSize = rpxText(26),
            modifier = Modifier.clickable { vm.review(a.id, false) }.padding(horizontal = rpx(16), vertical = rpx(10)),
          )
        }
        "accepted" -> Text("已通过", color = Pal.ink45, fontSize = rpxText(24))
        else -> Text("已拒绝", color = Pal.ink45, fontSize = rpxText(24))
      }
    }
  }
}
