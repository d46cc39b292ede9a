package com.pritarel.app.ui.neworder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.data.model.PackageItemDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/**
 * A null price gives an empty string, not a formatted zero.
 */
internal fun PackageItemDto.priceText(): String = price?.let { Format.formatMoney(it) } ?: ""
