package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.neworder.NewOrderViewModel.UiState
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.SerifFamily
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
internal fun StepPackage(state: UiState, vm: NewOrderViewModel) {
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 20.rpx)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.rpx),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            // When no store is selected, the name is blank instead of failing.
            Text(state.selectedStore?.name.orEmpty(), fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold, color = Pal.Ink, fontFamily = SerifFamily)
            Text("重新选店", fontSize = 24.rpxText, color = Pal.Amber, modifier = Modifier.clickable { vm.restartStore() })
        }
    }
    // With no packages, only the hint shows, because the loop below draws nothing.
    if (state.packages.isEmpty()) EmptyHint("该店暂无上架套餐")
    for (pkg in state.packages) {
        // Selection is matched by id, not by object identity. When no package is selected, no card
        // gets a border.
        val selected = state.selectedPackage?.id == pkg.id
        PackageCard(pkg, selected) { vm.selectPackage(pkg) }
    }
}

@Composable
private fun PackageCard(pkg: PackageDto, selected: Boolean, onClick: () -> Unit) {
    // Draws one package as a card. When not selected, the border is zero width and transparent, so
    // nothing is drawn.
    CardBox(
        modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)
            .border(if (selected) 3.rpx else 0.dp, if (selected) Pal.Brand else Color.Transparent, RoundedCornerShape(20.rpx))
    ) {
        PackageCardContent(selected, pkg, onClick)
    }
}
