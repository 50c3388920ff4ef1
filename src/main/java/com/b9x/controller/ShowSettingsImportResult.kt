/*
 * Shows a short toast, localized through UiStrings, telling whether a settings import succeeded.
 */
package com.b9x.controller

import android.widget.Toast
import com.b9x.controller.i18n.UiStrings

internal fun showSettingsImportResult(activity: MainActivity, ok: Boolean) {
    Toast.makeText(
        activity,
        UiStrings.text(if (ok) "设置已导入" else "备份文件无效"),
        Toast.LENGTH_SHORT
    ).show()
}
