/*
 * Keeps one AppUpdateChecker, built with the application and a fixed version URL, for the view
 * model's lifetime, and closes it when the view model is cleared.
 */
package com.b9x.controller.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.b9x.controller.updates.AppUpdateChecker

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    val checker = AppUpdateChecker(
        application,
        "https://updates.example/version.json",
    )

    override fun onCleared() {
        checker.close()
        super.onCleared()
    }
}
