package com.pritarel.app.ui.verify

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.VerifyMakeupArtist
import kotlinx.coroutines.flow.update

/**
 * 核验详情加载：详情 + 套餐选项 + 时间预填 + 影像解析。
 * 时间形态：有具体时间→specific；无法解析或 00:00→negotiate。
 */
internal class AVerifyViewModelOpenDetail(
    private val id: Long,
    private val viewModel: AVerifyViewModel
) {
    suspend operator fun invoke() {
        try {
            val detail = ServiceLocator.ordersApi.detail(id).order
            // A failed options call is tolerated: only the "keep" entry and the "不指派" artist
            // remain. A failed detail call aborts the whole load.
            val options = runCatching { ServiceLocator.storeAApi.verifyOptions(id) }.getOrNull()
            val rawShoot = detail.makeupTime.ifBlank { detail.shootTime }
            val dt =
                Regex("""^(\d{4}-\d{2}-\d{2}) (\d{2}:\d{2})$""").find(rawShoot)
            // Only an exact "yyyy-MM-dd HH:mm" string counts as a specific time. A date-only
            // string fails the match, and midnight "00:00" also falls back to negotiate.
            val negotiateMode = dt == null || dt.groupValues[2] == "00:00"

            // 套餐选项：保持原套餐 + 自营套餐
            val options2 = buildList {
                add(AVerifyViewModel.AssignOption("keep", "keep", "保持原套餐"))
                for (s in options?.selfPackages ?: emptyList()) {
                    add(
                        AVerifyViewModel.AssignOption(
                            "self:${s.onlinePackageId}",
                            "self",
                            "自营 · ${s.packageName.ifBlank { s.name }}",
                            onlinePackageId = s.onlinePackageId,
                            amount = s.amount,
                            option = s
                        )
                    )
                }
            }
            val curId = options?.current?.onlinePackageId ?: detail.onlinePackageId
            val assignIndex = if (curId != null && curId > 0)
                // If the current package is not among the self options, -1 is clamped to 0, which
                // selects "keep".
                options2.indexOfFirst { it.type != "keep" && it.onlinePackageId == curId }
                    .coerceAtLeast(0) else 0
            val chosen = options2.getOrNull(assignIndex)
            // When "keep" is chosen it carries no option, so the self package matching the order's
            // storeAPackageId is used.
            val curSp = chosen?.option
                ?: options?.selfPackages?.firstOrNull { it.storeAPackageId == detail.storeAPackageId }

            // 非化妆类套餐初始化服务名、附加选项与履约码
            val (svcTitle0, extraOptions0, fulfillCode0) = curSp
                ?.takeIf { it.serviceType != "makeup" }
                ?.let {
                    viewModel.fulfillInit(
                        it,
                        detail.storeBId ?: 0L
                    )
                }
                ?: Triple("", emptyList(), -1)

            // 金额：保持原套餐沿用订单金额；否则取所选自营项金额
            val amountStr =
                if (chosen == null || chosen.type == "keep") detail.amount.toString() else chosen.amount.toString()

            // Index 0 is the placeholder with id 0, so an unset or unknown artist maps to "不指派".
            val makeupArtists =
                listOf(VerifyMakeupArtist(id = 0, name = "不指派", avatar = "")) +
                        (options?.makeupArtists ?: emptyList())
            val curArtist = options?.current?.makeupArtistId ?: 0L
            val makeupArtistIndex =
                if (curArtist > 0)
                    makeupArtists.indexOfFirst { it.id == curArtist }.coerceAtLeast(0)
                else 0

            val timeDate = dt?.groupValues?.get(1) ?: ""
            // "00:00" is treated as no time, so timeSpecific is empty while the date is still
            // kept.
            val timeSpecific = if (dt != null && dt.groupValues[2] != "00:00") dt.groupValues[2] else ""
            val timeKind = if (negotiateMode) "negotiate" else "specific"
            val f = AVerifyViewModel.VerifyForm(
                detail.customerName, detail.customerPhone, detail.customerWechat,
                detail.customerBackupPhone, timeDate, timeSpecific, timeKind,
                detail.remark, amountStr
            )
            val shots = viewModel.parseShots(detail)

            viewModel._state.update {
                it.copy(
                    isLoaded = true, order = detail, shots = shots,
                    assignOptions = options2, assignIndex = assignIndex,
                    makeupArtists = makeupArtists, makeupArtistIndex = makeupArtistIndex,
                    serviceTitle = svcTitle0, extraOptions = extraOptions0,
                    fulfillCode = fulfillCode0, form = f
                )
            }
        } catch (_: Exception) { /* 加载失败静默 */
        }
    }
}
