package com.pritarel.app.ui.verify

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

private fun screenState(state: State<AVerifyViewModel.UiState>): AVerifyViewModel.UiState = state.value

internal fun panelState(state: State<AVerifyViewModel.UiState>): AVerifyViewModel.UiState = state.value

// Lists the verification screenshots; an uploaded one opens a preview when tapped.
@Composable
internal fun ColumnScope.ShotRows(state: State<AVerifyViewModel.UiState>, model: AVerifyViewModel) {
    InnerTitle("核验截图", false)
    // Reading state.value inside composition subscribes this composable, so the rows rebuild when
    // the shot list changes.
    panelState(state).shots.forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the leftover width, pushing the image or placeholder to the row's
            // end.
            Column(Modifier.weight(1f)) { Text(row.label, color = Pal.ink, fontSize = rpxText(26)) }
            // A blank or whitespace-only url counts as not uploaded and shows the placeholder, so
            // preview is never called with a blank url.
            if (row.url.isNotBlank()) RemoteImage(row.url, rpx(140), Modifier.clickable { model.preview(row.url) })
            else Text("未上传", color = Pal.ink30, fontSize = rpxText(24))
        }
    }
}
