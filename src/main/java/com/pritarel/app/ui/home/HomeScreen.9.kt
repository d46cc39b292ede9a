package com.pritarel.app.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Label in a fixed-width column, with its value taking the remaining width.
@Composable
internal fun OrderRow(label: String, value: String) {
    // Top alignment keeps the label level with the value's first line when the value wraps.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 16.rpx), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(118.rpx), color = Pal.ink40, fontSize = 22.rpxText, lineHeight = 34.rpxText)
        // Weight gives the value whatever width the label leaves, so long values wrap inside that
        // column instead of overflowing the row.
        Text(value, modifier = Modifier.weight(1f), color = Pal.ink68, fontSize = 22.rpxText, lineHeight = 34.rpxText)
    }
}
