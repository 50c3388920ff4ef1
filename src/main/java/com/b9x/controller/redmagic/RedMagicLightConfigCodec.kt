/*
 * Converts lighting settings between pasted JSON text and RedMagicLightingStore.Config, checking
 * every field. parse removes code fences, requires one JSON object carrying SCHEMA, and turns
 * "advanced" plus an effect of 1–8 into mode 301–308 and "pixels" into mode 400. It also turns
 * "#RRGGBB" strings into 24-bit color ints. encode writes the same format back out, and aiPrompt
 * builds an instruction text that states the rules parse enforces.
 */
package com.b9x.controller.redmagic

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object RedMagicLightConfigCodec {
    const val SCHEMA = "binghuan-redmagic8-light-v1"
    /**
     * The limit is counted in UTF-8 bytes and checked before trimming, so a name in Chinese costs
     * three bytes per character.
     */
    const val MAX_BYTES = 64 * 1024

    data class Decoded(val name: String, val config: RedMagicLightingStore.Config)

    fun parse(text: String, paletteCapacity: Int): Decoded {
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "配置不能超过 64 KB" }
        /**
         * Turns "```json\n{...}\n```" into "{...}". Only one opening fence form is removed, and
         * the check below still requires a bare object.
         */
        val json = text
            .trim()
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        require(json.startsWith('{') && json.endsWith('}')) { "请粘贴完整 JSON 配置" }

        val tokener = JSONTokener(json)
        val root = tokener.nextValue()
        require(root is JSONObject && tokener.nextClean() == '\u0000') { "请提供单个完整 JSON 对象" }
        require(root.getString("schema") == SCHEMA) { "请选择红魔 8 Pro 灯效配置" }

        /**
         * For example, effect 3 gives mode 303.
         */
        val modeCode = when (root.getString("mode")) {
            "advanced" -> 300 +
                root.integer("effect", 1..8)
            "pixels" -> 400
            else -> error("模式必须为 advanced 或 pixels")
        }

        val colorValues = root.getJSONArray("colors")
        val colorCount = colorValues.length()
        // Per-LED mode needs exactly one color per LED; effects accept a palette.
        require(if (modeCode == 400) colorCount == 16 else colorCount in 1..paletteCapacity) {
            if (modeCode == 400) {
                "逐灯配置必须正好 16 色"
            } else {
                "当前固件支持 1～$paletteCapacity 个配色，请减少配色后导入"
            }
        }
        val colors = buildList(colorValues.length()) {
            for (index in 0 until colorValues.length()) {
                val value = colorValues.get(index)
                require(value is String && value.matches(Regex("#[0-9a-fA-F]{6}"))) {
                    "第 ${index + 1} 色必须为 #RRGGBB"
                }
                // Dropping '#' gives a non-negative 24-bit value, so "#FF8000" becomes 0xFF8000.
                add(value.substring(1).toInt(16))
            }
        }

        return Decoded(
            name = root.optString("name", "导入灯效").trim().take(40).ifBlank { "导入灯效" },
            config = RedMagicLightingStore.Config(
                mode = modeCode,
                speed = root.integer("speed", 0..100),
                brightness = root.integer("brightness", 0..100),
                colors = colors,
            ),
        )
    }

    fun encode(config: RedMagicLightingStore.Config): String {
        // Mode 400 writes no effect field, which matches what parse expects for "pixels".
        require(config.mode in 301..308 || config.mode == 400)
        return JSONObject()
            .put("schema", SCHEMA)
            .put("name", "我的红魔灯效")
            .put("mode", if (config.mode == 400) "pixels" else "advanced")
            .apply {
                if (config.mode != 400) {
                    put("effect", config.mode - 300)
                }
            }
            .put("speed", config.speed)
            .put("brightness", config.brightness)
            .put("colors", JSONArray(config.colors.map { "#%06X".format(it and 0xFFFFFF) }))
            .toString(2)
    }

    /**
     * The prompt fills in SCHEMA, the effect list and paletteCapacity, so the instructions match
     * what parse accepts.
     */
    fun aiPrompt(paletteCapacity: Int): String = """
为冰环 X 红魔 8 Pro 生成灯效配置，只输出 JSON，使用 schema="$SCHEMA"。
格式：{"schema":"$SCHEMA","name":"名称","mode":"advanced","effect":2,"speed":70,"brightness":75,"colors":["#FF0000","#00FFFF"]}
advanced 只能选择固件内置效果：${RedMagicFirmwareLight.effects.joinToString { "${it.id}=${it.name}" }}；colors 为 1～$paletteCapacity 色配色，不能生成任意动画帧。
逐灯静态构图用 mode="pixels"，不要 effect，colors 必须正好 16 项，严格按编号 1→16，不要按画面顺序排序。
正面看：2 号是 12 点钟；编号递增逆时针排列，10 号是 6 点钟；1 号在 2 号右侧，3 号在左侧。单颗间隔 22.5°。
speed、brightness 都是 0～100 整数；颜色必须为 #RRGGBB，熄灭为 #000000。软件自动限幅，不要输出原始蓝牙命令或固件。
请根据我接下来描述的配色和效果生成配置。
""".trimIndent()

    private fun JSONObject.integer(key: String, range: IntRange): Int {
        val value = get(key)
        val number = value as? Number
        val integer = number?.toInt()
        // get throws when the key is missing. Strings, NaN and fractions such as 70.5 are
        // rejected, while 70.0 is accepted as 70. A value like 1e10 is rejected because toInt
        // clamps it, so it no longer equals its double.
        require(number != null && number.toDouble().isFinite() && number.toDouble() == integer!!.toDouble() && integer in range) {
            "$key 必须为 ${range.first}～${range.last} 的整数"
        }
        return integer
    }
}
