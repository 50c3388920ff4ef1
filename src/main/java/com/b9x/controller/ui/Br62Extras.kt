/*
 * Defines button labels as composable lambdas with a RowScope receiver, the type a Row-based
 * content slot expects, so a caller can pass one straight to a button. Each lambda calls
 * LocalizedText with a fixed string; only addIcon also sets a size and weight, 22 sp bold. The
 * values hold no state and need no call order. As top-level vals, each lambda is built once when
 * the file is initialized and the same instance is used on every composition.
 */
package com.b9x.controller.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Text contents for the buttons of the Br62 screens.
private val addIcon: @Composable RowScope.() -> Unit = { LocalizedText("＋", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
/**
 * Because the receiver is RowScope, a label's body could use RowScope modifiers such as weight if
 * it ever needs more than one child; today each body emits a single text. Internal labels like
 * this one can be used anywhere in the module.
 */
internal val apply: @Composable RowScope.() -> Unit = { LocalizedText("应用") }
/**
 * Private labels like this one can be referenced only from inside this file.
 */
private val more: @Composable RowScope.() -> Unit = { LocalizedText("⋯") }
internal val edit: @Composable RowScope.() -> Unit = { LocalizedText("编辑") }
internal val copy: @Composable RowScope.() -> Unit = { LocalizedText("复制") }
internal val export: @Composable RowScope.() -> Unit = { LocalizedText("导出") }
internal val rename: @Composable RowScope.() -> Unit = { LocalizedText("重命名") }
internal val delete: @Composable RowScope.() -> Unit = { LocalizedText("删除") }
internal val confirm: @Composable RowScope.() -> Unit = { LocalizedText("确定") }
private val saveFile: @Composable RowScope.() -> Unit = { LocalizedText("保存文件") }
internal val copyToClipboard: @Composable RowScope.() -> Unit = { LocalizedText("复制到剪贴板") }
private val close: @Composable RowScope.() -> Unit = { LocalizedText("关闭") }
internal val beads1To8: @Composable RowScope.() -> Unit = { LocalizedText("灯珠 1\u20138") }
internal val beads9To16: @Composable RowScope.() -> Unit = { LocalizedText("灯珠 9\u201316") }
/**
 * The three labels from here to restoreDefaultCalibration all belong to a calibration flow: two
 * test actions and one reset.
 */
internal val colorMapTest: @Composable RowScope.() -> Unit = { LocalizedText("颜色映射测试") }
internal val brightnessCurveTest: @Composable RowScope.() -> Unit = { LocalizedText("亮度曲线测试") }
internal val restoreDefaultCalibration: @Composable RowScope.() -> Unit = { LocalizedText("恢复默认校准") }
private val backToCubeMode: @Composable RowScope.() -> Unit = { LocalizedText("← 返回魔方模式") }
/**
 * Shows the same text as apply but is a separate value. Editing one label leaves the other
 * unchanged. The same holds for deleteColor/deleteImage, aiBackToConfigList/backToConfigList3, copy2,
 * applyCurrentConfig2, resetCrop and cancel2.
 */
private val apply2: @Composable RowScope.() -> Unit = { LocalizedText("应用") }
/**
 * These three labels name three separate import sources: a file, the clipboard, and AI generation.
 */
internal val fileImport: @Composable RowScope.() -> Unit = { LocalizedText("文件导入") }
internal val clipboardImport: @Composable RowScope.() -> Unit = { LocalizedText("剪贴板导入") }
internal val aiGenerateImport: @Composable RowScope.() -> Unit = { LocalizedText("AI 生成 / 导入") }
private val advancedFrameEdit: @Composable RowScope.() -> Unit = { LocalizedText("高级逐帧编辑") }
/**
 * The back arrow is part of the string itself, not a separate icon. Changing the text therefore
 * means keeping the arrow too, as in the other back labels.
 */
internal val backToConfigList: @Composable RowScope.() -> Unit = { LocalizedText("← 返回配置列表") }
internal val randomColor: @Composable RowScope.() -> Unit = { LocalizedText("随机颜色") }
/**
 * The trailing › is part of the text and marks the label as leading to a further screen.
 */
internal val advancedFrameAdjust: @Composable RowScope.() -> Unit = { LocalizedText("高级逐帧调整 ›") }
internal val applyToDevice: @Composable RowScope.() -> Unit = { LocalizedText("应用到设备") }
internal val backToLightSettings: @Composable RowScope.() -> Unit = { LocalizedText("← 返回灯效设置") }
/**
 * The plus here is the full-width ＋ used by addIcon, written with no space before the text, unlike
 * addFrame.
 */
internal val addColor: @Composable RowScope.() -> Unit = { LocalizedText("＋颜色") }
internal val deleteColor: @Composable RowScope.() -> Unit = { LocalizedText("删除") }
internal val setSingleColor: @Composable RowScope.() -> Unit = { LocalizedText("设为单色") }
internal val recommendedColors: @Composable RowScope.() -> Unit = { LocalizedText("推荐配色") }
internal val aiBackToConfigList: @Composable RowScope.() -> Unit = { LocalizedText("← 返回配置列表") }
internal val copyAiPrompt: @Composable RowScope.() -> Unit = { LocalizedText("复制 AI 提示词") }
internal val importFromClipboard: @Composable RowScope.() -> Unit = { LocalizedText("从剪贴板导入") }
internal val currentTemplate: @Composable RowScope.() -> Unit = { LocalizedText("当前模板") }
internal val parse: @Composable RowScope.() -> Unit = { LocalizedText("解析") }
internal val saveConfig: @Composable RowScope.() -> Unit = { LocalizedText("保存配置") }
internal val previewBeforeSave: @Composable RowScope.() -> Unit = { LocalizedText("保存前预览") }
internal val saveAndApply: @Composable RowScope.() -> Unit = { LocalizedText("保存并应用") }
private val backToConfigList3: @Composable RowScope.() -> Unit = { LocalizedText("← 返回配置列表") }
private val reset: @Composable RowScope.() -> Unit = { LocalizedText("重置") }
private val copy2: @Composable RowScope.() -> Unit = { LocalizedText("复制") }
/**
 * This one shows only a × glyph, while close shows a word. The two are therefore not
 * interchangeable.
 */
private val close2: @Composable RowScope.() -> Unit = { LocalizedText("×") }
internal val addFrame: @Composable RowScope.() -> Unit = { LocalizedText("＋ 添加帧") }
internal val applyCurrentConfig: @Composable RowScope.() -> Unit = { LocalizedText("应用当前配置") }
private val backToFrameList: @Composable RowScope.() -> Unit = { LocalizedText("← 返回帧列表") }
private val selectAll: @Composable RowScope.() -> Unit = { LocalizedText("全选") }
private val deselect: @Composable RowScope.() -> Unit = { LocalizedText("取消选中") }
internal val clearColors: @Composable RowScope.() -> Unit = { LocalizedText("清除颜色") }
private val applyCurrentConfig2: @Composable RowScope.() -> Unit = { LocalizedText("应用当前配置") }
internal val cropAndUpload: @Composable RowScope.() -> Unit = { LocalizedText("裁剪并上传") }
internal val deleteImage: @Composable RowScope.() -> Unit = { LocalizedText("删除") }
internal val resetCrop: @Composable RowScope.() -> Unit = { LocalizedText("重置") }
internal val cancel: @Composable RowScope.() -> Unit = { LocalizedText("取消") }
internal val generateLogo: @Composable RowScope.() -> Unit = { LocalizedText("生成 LOGO") }
internal val restoreDefault: @Composable RowScope.() -> Unit = { LocalizedText("恢复默认") }
/**
 * Its string differs from the one in confirm, so it is a distinct label and not a copy like the
 * ones listed in the comment above apply2.
 */
private val confirm2: @Composable RowScope.() -> Unit = { LocalizedText("确认") }
private val cancel2: @Composable RowScope.() -> Unit = { LocalizedText("取消") }
