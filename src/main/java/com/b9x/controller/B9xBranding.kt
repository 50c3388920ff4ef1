/*
 * Stores the chosen icon style in private shared preferences and maps it to notification, launcher
 * and island resource ids, display titles and launcher components. Reads go through style(), which
 * turns a missing or unknown stored value into the original style, so every mapping sees a known
 * id. The large icon and the island thumbnail are each decoded once and cached together with the
 * style they were decoded for, under the object's lock. setStyle writes the new value, clears both
 * caches and switches the enabled launcher component, and applyStoredLauncherAlias reapplies the
 * stored choice.
 */
package com.b9x.controller

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

object B9xBranding {
    /**
     * If this file name or the key below changes, a saved choice is no longer found and style()
     * returns the original style.
     */
    private const val PREF = "binghuan_x_branding_v13"
    private const val KEY_STYLE = "icon_style"
    const val STYLE_ORIGINAL = "binghuan_original"
    const val STYLE_LEGACY_FLY = "legacy_fly"
    const val STYLE_S = "binghuan_s"
    const val STYLE_X = "binghuan_x"
    const val STYLE_ART_1 = "binghuan_art_1"
    const val STYLE_ART_2 = "binghuan_art_2"

    /**
     * Both style() and setStyle check ids against this set, so it must list every id that the when
     * branches and the launcher list handle.
     */
    private val supportedStyles = setOf(
        STYLE_ORIGINAL,
        STYLE_LEGACY_FLY,
        STYLE_S,
        STYLE_X,
        STYLE_ART_1,
        STYLE_ART_2
    )

    /**
     * A cached bitmap counts only while its paired style equals the current style, and each pair
     * is read and written inside synchronized(this).
     */
    private var cachedLargeStyle: String? = null
    private var cachedLargeBitmap: Bitmap? = null
    private var cachedNativeThumbStyle: String? = null
    private var cachedNativeThumbBitmap: Bitmap? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun style(context: Context): String {
        // For example, a stored value of "foo" is not in supportedStyles, so the original style is
        // returned.
        val value = prefs(context).getString(KEY_STYLE, STYLE_ORIGINAL) ?: STYLE_ORIGINAL
        return if (value in supportedStyles) value else STYLE_ORIGINAL
    }

    /**
     * STYLE_ORIGINAL has no branch of its own and takes the else branch, as any unknown id does.
     */
    fun title(style: String): String = when (style) {
        STYLE_LEGACY_FLY -> "冰环 FLY"
        STYLE_S -> "冰环 S"
        STYLE_X -> "冰环 X"
        STYLE_ART_1 -> "冰环姬"
        STYLE_ART_2 -> "冰环姬（少女版）"
        else -> "冰环原图标"
    }

    fun largeIconResForStyle(style: String): Int = when (style) {
        STYLE_S -> R.drawable.ic_binghuan_s_system
        STYLE_X -> R.drawable.ic_binghuan_x_system
        STYLE_ART_1 -> R.drawable.ic_binghuan_art1_system
        STYLE_ART_2 -> R.drawable.ic_binghuan_art2_system
        STYLE_LEGACY_FLY -> R.drawable.ic_binghuan_fly_brand_v842
        else -> R.drawable.ic_binghuan_original_system
    }

    fun largeIconRes(context: Context): Int = largeIconResForStyle(style(context))

    fun nativeIslandThumbnailResForStyle(style: String): Int = when (style) {
        STYLE_S -> R.drawable.ic_native_island_mark_s_v8195
        STYLE_X -> R.drawable.ic_native_island_mark_x_v8195
        STYLE_ART_1 -> R.drawable.ic_native_island_mark_art1_v8195
        STYLE_ART_2 -> R.drawable.ic_native_island_mark_art2_v8195
        STYLE_LEGACY_FLY -> R.drawable.ic_native_island_mark_fly_v8195
        else -> R.drawable.ic_native_island_mark_original_v8195
    }

    /**
     * The lock is held only for the cache check and the store, so decoding runs outside it. A null
     * result is cached too, but the check only returns a non-null bitmap, so the next call decodes
     * again.
     */
    fun largeIconBitmap(context: Context): Bitmap? {
        val style = style(context)
        synchronized(this) {
            if (cachedLargeStyle == style) cachedLargeBitmap?.let { return it }
        }
        // runCatching turns a decoding exception into null, so callers must handle a missing
        // bitmap.
        val bitmap = runCatching {
            BitmapFactory.decodeResource(context.resources, largeIconResForStyle(style))
        }.getOrNull()
        synchronized(this) {
            cachedLargeStyle = style
            cachedLargeBitmap = bitmap
        }
        return bitmap
    }

    /**
     * Decodes the native island thumbnail for the current style, cached per style.
     */
    fun nativeIslandThumbnailBitmap(context: Context): Bitmap? {
        val style = style(context)
        synchronized(this) {
            if (cachedNativeThumbStyle == style) cachedNativeThumbBitmap?.let { return it }
        }
        val bitmap = runCatching {
            BitmapFactory.decodeResource(context.resources, nativeIslandThumbnailResForStyle(style))
        }.getOrNull()
        synchronized(this) {
            cachedNativeThumbStyle = style
            cachedNativeThumbBitmap = bitmap
        }
        return bitmap
    }

    /**
     * Only FLY and S have their own status-bar icon; X and both ART styles share the original one.
     */
    fun smallIconRes(context: Context): Int = when (style(context)) {
        STYLE_LEGACY_FLY -> R.drawable.ic_stat_binghuan_fly_v844
        STYLE_S -> R.drawable.ic_stat_binghuan_s_v8195
        STYLE_X -> R.drawable.ic_stat_binghuan_original
        STYLE_ART_1 -> R.drawable.ic_stat_binghuan_original
        STYLE_ART_2 -> R.drawable.ic_stat_binghuan_original
        else -> R.drawable.ic_stat_binghuan_original
    }

    fun launcherIconRes(context: Context): Int = when (style(context)) {
        STYLE_LEGACY_FLY -> R.mipmap.ic_binghuan_fly_v842
        STYLE_S -> R.mipmap.ic_binghuan_s
        STYLE_X -> R.mipmap.ic_binghuan_x
        STYLE_ART_1 -> R.mipmap.ic_binghuan_art1
        STYLE_ART_2 -> R.mipmap.ic_binghuan_art2
        else -> R.mipmap.ic_binghuan_original_legacy
    }

    /**
     * An unsupported id is stored as the original style: setStyle(context, "zzz") saves
     * STYLE_ORIGINAL and enables LauncherOriginal. commit() writes before returning, so the caches
     * are cleared and the component switched only after the new value is readable.
     */
    fun setStyle(context: Context, style: String) {
        val safe = if (style in supportedStyles) style else STYLE_ORIGINAL
        prefs(context).edit().putString(KEY_STYLE, safe).commit()
        synchronized(this) {
            cachedLargeStyle = null
            cachedLargeBitmap = null
            cachedNativeThumbStyle = null
            cachedNativeThumbBitmap = null
        }
        applyLauncherAlias(context, safe)
    }

    /**
     * Enables only the launcher alias that matches the stored style.
     */
    fun applyStoredLauncherAlias(context: Context) {
        applyLauncherAlias(context, style(context))
    }

    /**
     * SYNCHRONOUS is added only from API 33, and DONT_KILL_APP keeps the running process alive.
     * The same flags are used when enabling.
     */
    private fun disableFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager.DONT_KILL_APP or PackageManager.SYNCHRONOUS
        } else {
            PackageManager.DONT_KILL_APP
        }

    // Disables every other launcher alias first, then enables the selected one.
    private fun applyLauncherAlias(context: Context, selected: String) {
        val pm = context.packageManager
        // Each pair links a style id to the component in this package that is enabled or disabled
        // for it.
        val allowed = listOf(
            STYLE_ORIGINAL to "com.b9x.controller.LauncherOriginal",
            STYLE_LEGACY_FLY to "com.b9x.controller.LauncherLegacy",
            STYLE_S to "com.b9x.controller.LauncherS",
            STYLE_X to "com.b9x.controller.LauncherX",
            STYLE_ART_1 to "com.b9x.controller.LauncherArt1",
            STYLE_ART_2 to "com.b9x.controller.LauncherArt2"
        )
        for ((id, component) in allowed) {
            if (id == selected) continue
            // Each change is wrapped on its own, so one failing component does not stop the rest,
            // and its error is dropped.
            runCatching {
                pm.setComponentEnabledSetting(
                    ComponentName(context, component),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    disableFlag()
                )
            }
        }
        // Both callers pass an id already checked against supportedStyles, so a matching entry is
        // always found here.
        allowed.firstOrNull { it.first == selected }?.let { (_, component) ->
            runCatching {
                pm.setComponentEnabledSetting(
                    ComponentName(context, component),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    disableFlag()
                )
            }
        }
    }
}
