/*
 * Turns downloaded bytes into a data URI string, with single-line Base64 under the given MIME
 * type.
 */
package com.pritarel.app.ui.selfpackages

import android.util.Base64
import com.pritarel.app.core.ApiClient

internal fun coverDataUri(mime: String, r: ApiClient.DownloadResult): String =
    "data:$mime;base64," + Base64.encodeToString(r.bytes, Base64.NO_WRAP)
