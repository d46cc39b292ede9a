/*
 * Holds one shared composable that shows a locked placeholder with a fixed title for photographer
 * reviews.
 */
package com.pritarel.app.ui.storedetail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.CdLocked

internal object StoreDetailSingletons {
  internal val photographerReviewsLocked: @Composable ColumnScope.() -> Unit = @Composable {
      CdLocked(title = "摄影师评价由摄影师端（C端）产生，将在后续版本开放")
  }
}
