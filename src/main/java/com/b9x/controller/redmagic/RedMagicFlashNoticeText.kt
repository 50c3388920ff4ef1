/*
 * Builds notice text: MANUAL_CHECK fills a template with the localized reason and, when reported
 * is non-null, a localized sentence quoting it, else an empty string; other kinds localize message
 * directly.
 */
package com.b9x.controller.redmagic

import com.b9x.controller.i18n.UiStrings

object RedMagicFlashNoticeText {
    fun message(notice: RedMagicPostFlashVerification.Notice): String =
        if (notice.kind == RedMagicPostFlashVerification.Kind.MANUAL_CHECK) {
            UiStrings.format(
                "刷写传输已结束。{0}{1}请重新连接后检查固件版本。",
                UiStrings.text(notice.reason),
                notice.reported?.let {
                    UiStrings.text("设备当前回报：$it。")
                }.orEmpty(),
            )
        } else {
            UiStrings.text(notice.message)
        }
}
