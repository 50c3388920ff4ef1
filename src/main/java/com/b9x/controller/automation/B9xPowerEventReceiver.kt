/*
 * Responds only to power connected and disconnected broadcasts. It acts only when the application
 * context is B9xApplication and both the automation master and charging automation settings are
 * on. It then sends the AUTOMATION_TICK action to B9xConnectionService, as a foreground-service
 * start if the enhanced notification or either island option is on, and otherwise through the
 * service's in-process request.
 */
package com.b9x.controller.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.b9x.controller.B9xApplication
import com.b9x.controller.service.B9xConnectionService
import com.b9x.controller.service.B9xServiceStartCompat

/**
 * 充电接入/断开时向 B9xConnectionService 投递一次自动化 tick。
 * 有常驻通知或灵动岛时以前台服务启动，否则在进程内直接请求。
 */
class B9xPowerEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_POWER_CONNECTED && action != Intent.ACTION_POWER_DISCONNECTED) return
        // With any other application class the broadcast is ignored.
        val app = context.applicationContext as? B9xApplication ?: return
        // 自动化总开关或充电自动化任一关闭时不处理。
        val settings = app.repository.settings.value
        if (!settings.automationMaster || !settings.chargingAutomationEnabled) return
        if (settings.enhancedNotification || settings.nativeIslandEnabled || settings.superIslandEnabled) {
            val startIntent = Intent(context, B9xConnectionService::class.java)
                .setAction("com.magcooler.binghuan.x.action.AUTOMATION_TICK")
            B9xServiceStartCompat.startForegroundService(
                context,
                startIntent,
                tag = "power-receiver-automation"
            )
        } else {
            B9xConnectionService.requestInProcessExternalAction(
                "com.magcooler.binghuan.x.action.AUTOMATION_TICK", "自动化"
            )
        }
    }
}
