package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

// Card body that lists one store in the new-order screen, with its logo, name, address
// and the action box on the right.
@Composable
internal fun ColumnScope.AllStoreCardContent(
    store: CatalogStore,
    onSelect: () -> Unit,
    isPending: Boolean,
    isContactOwner: Boolean,
    onApply: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RemoteImage(
            store.logo,
            rpx(96),
            shape = RoundedCornerShape(rpx(16)),
        )
        Spacer(Modifier.width(rpx(20)))
        // Weight 1f gives the text column all width the logo and button leave, so long names
        // ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(store.name, color = Pal.ink, fontFamily = serifFamily, fontSize = rpxText(30),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(rpx(6)))
            // Falls back from address to phone to a fixed placeholder, and blank counts as
            // missing, so an address of "  " with phone "123" shows "123".
            val addr = store.address.ifBlank { store.phone.ifBlank { "暂无地址" } }
            Text(addr, color = Pal.ink45, fontSize = rpxText(22),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        val btnShape = RoundedCornerShape(rpx(12))
        if (store.isCoop) {
            // Clip comes before background and clickable so both the fill and the ripple follow
            // the rounded shape; padding after clickable makes the whole padded box tappable.
            Box(modifier = Modifier.clip(btnShape).background(Pal.brand)
                .clickable { onSelect() }
                .padding(horizontal = rpx(28), vertical = rpx(14))) {
                Text("选择", color = Pal.onBrand, fontSize = rpxText(24))
            }
        } else {
            // Either flag disables the tap, so onApply never fires while an application is pending
            // or the owner must be contacted.
            val disabled = isPending || isContactOwner
            Box(modifier = Modifier.clip(btnShape)
                .border(rpx(2), Pal.ink08, btnShape)
                .clickable(enabled = !disabled) { onApply() }
                .padding(horizontal = rpx(28), vertical = rpx(14))) {
                // Pending is checked first, so it wins the label when both flags are set.
                val label = when {
                    isPending -> "申请中"
                    isContactOwner -> "联系店主"
                    else -> "申请合作"
                }
                Text(label, color = if (disabled) Pal.ink30 else Pal.ink65, fontSize = rpxText(24))
            }
        }
    }
}
