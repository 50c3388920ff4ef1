/*
 * Converts macro lighting configurations for the 16-LED ring between JSON text and lists of Frame,
 * in both directions. Parsing cleans the text, checks the schema and each frame's 16 colors and
 * timing ranges, and then reads an optional editor section to work out the source, effect id,
 * palette, speed and brightness. Those values and the checked frames go to
 * Br62MacroStore.resolveGeneratedFrames. Encoding writes the same schema back out, and the
 * SavedConfig overload adds an editor object so that those settings survive a round trip. aiPrompt
 * tells an outside text generator to produce this same format.
 */
package com.b9x.controller.br62

import com.b9x.controller.br62.Br62MacroStore.Frame
import org.json.JSONArray
import org.json.JSONObject

object Br62MacroConfigCodec {
    /**
     * Both encode overloads write this value, and parseConfig requires it; when the schema key is
     * missing, parseConfig assumes this value, so the input passes.
     */
    const val SCHEMA = "binghuan-br62-macro-v1"

    /**
     * parseConfig sets every field explicitly, so the defaults here only matter to other callers.
     */
    data class DecodedConfig(
        val name: String,
        val frames: List<Frame>,
        val source: String = "ai",
        val effectId: String? = null,
        val palette: List<Int> = emptyList(),
        val speed: Int = 50,
        val brightness: Int = 80
    )

    /**
     * The prompt is rebuilt on every read and embeds SCHEMA; it states the same limits parseConfig
     * enforces: 1–15 frames, 16 colors per frame, duration 10–65535, interval 0–65535, brightness
     * 1–100.
     */
    val aiPrompt: String
        get() = """
你正在为“冰环 X”的黑鲨 6 Pro（BR62）生成 16 灯珠圆环宏灯效配置。
请只输出 JSON，不要 Markdown 代码块，不要解释。
格式必须为：
{
  "schema":"$SCHEMA",
  "name":"灯效名称",
  "frames":[
    {
      "duration":120,
      "interval":0,
      "brightness":80,
      "colors":["#RRGGBB", ... 共16项]
    }
  ]
}
规则：
1. frames 只能有 1 到 15 帧；colors 每帧必须正好 16 个颜色。
2. colors 数组严格按灯珠编号 1→16 填写；实际物理位置左右镜像。正面看散热器：顶部一对是 8/9，然后向下依次为 7/10、6/11、5/12、4/13、3/14、2/15，最底部一对是 1/16。
3. 若需要按圆环顺时针构图，从左上开始的真实编号顺序是：8,9,10,11,12,13,14,15,16,1,2,3,4,5,6,7。
4. duration 为每帧持续时间，10~65535 毫秒；interval 为帧间隔，0~65535 毫秒。
5. brightness 使用 1~100 的百分比；软件会按黑鲨官方 BR62 8 位亮度字段转换后发送。
6. 颜色仅使用 #RRGGBB；关闭某颗灯珠请写 #000000。RGB 数值必须原样使用，不要擅自做 HSV、色温或饱和度修正。
7. 动画必须首尾自然衔接，循环播放时不能明显跳帧。
8. 如果用户描述“碰撞”，请包含完整靠近、撞击、反弹、回到起点和尾部衰减；上下碰撞应从 8/9 与 1/16 两组起点出发。
9. 如果用户描述“环形流水”，必须使用用户选择的全部 1～6 色；3 色以上按所选配色顺序分段铺满圆环，每帧顺时针推进 2 颗灯珠。整组不超过 15 帧，循环时自然衔接，不额外重复首尾帧。
10. 如果用户描述“呼吸环”，按 0.8.169 的效果处理：16 颗灯珠使用两种颜色交替排布，整圈固定不旋转，brightness 按 16→28→46→70→100→70→46→28 明显呼吸。
11. 如果用户描述“双弧流光”，参考红魔 8 Pro 幻彩双追光：两段相对宽弧同步绕环旋转；BR62 实机白色按 RGB(255,25,255) 处理，原本的黑色空隙使用这个白色填充。
现在根据我接下来描述的效果生成配置。
""".trimIndent()

    /**
     * Drops the metadata; the returned frames have already passed through resolveGeneratedFrames.
     */
    fun parse(text: String): List<Frame> = parseConfig(text).frames

    fun parseConfig(text: String): DecodedConfig {
        // The limit is 262144 characters, checked on the raw text before any normalizing.
        require(text.length <= 256 * 1024) { "配置内容超过 256 KB" }
        val normalized = normalizeJsonText(text)
        require(normalized.isNotBlank()) { "没有找到可导入的 JSON" }
        // Malformed JSON makes this constructor throw, and nothing here catches that.
        val root = JSONObject(normalized)
        val schema = root.optString("schema", SCHEMA)
        require(schema == SCHEMA) { "配置格式不支持：$schema" }
        val frames = root.getJSONArray("frames")
        require(frames.length() in 1..15) { "宏帧数量必须为 1~15" }
        val result = ArrayList<Frame>(frames.length())
        for (index in 0 until frames.length()) {
            val frame = frames.getJSONObject(index)
            val colors = frame.getJSONArray("colors")
            require(colors.length() == 16) { "第 ${index + 1} 帧必须正好 16 个颜色" }
            result += Frame(
                colors = List(16) { color ->
                    runCatching { parseColor(colors.get(color)) }.getOrElse {
                        throw IllegalArgumentException("第 ${index + 1} 帧 · 灯珠 ${color + 1}：${it.message ?: "颜色格式错误"}")
                    }
                },
                duration = frame.optInt("duration", 120).also {
                    require(it in 10..65535) { "第 ${index + 1} 帧 duration 超出 10~65535" }
                },
                interval = frame.optInt("interval", 0).also {
                    require(it in 0..65535) { "第 ${index + 1} 帧 interval 超出 0~65535" }
                },
                brightness = frame.optInt("brightness", 80).also {
                    require(it in 1..100) { "第 ${index + 1} 帧 brightness 必须为 1~100" }
                }
            )
        }
        val editor = root.optJSONObject("editor")
        // Ids outside this set become null, which forces customStyle below.
        val effectId = editor?.optString("effectId")?.takeIf {
            it in setOf("collision", "halfCollision", "comet", "orbit", "dualChase", "pulse", "ringFlow", "dualArcGlow", "mosaicPulse", "fullFade", "symmetricWave", "radar", "breathSpiral", "signal")
        }
        // A palette, when present, must hold 1–6 entries, each parsed like a frame color.
        val palette = editor?.optJSONArray("palette")?.let { array ->
            require(array.length() in 1..6) { "配色需要 1～6 色" }
            List(array.length()) { parseColor(array.get(it)) }
        }.orEmpty()
        val minimumPalette = if (effectId == "signal") 2 else 1
        // The config counts as custom when there is no known effect, when the palette size is
        // outside the range (for example "signal" with only one color), or when the editor source
        // is not "simple".
        val customStyle = effectId == null || palette.size !in minimumPalette..6 || editor?.optString("source") != "simple"
        val speed = editor?.optInt("speed", 50) ?: 50
        val brightness = editor?.optInt("brightness", 80) ?: 80
        require(speed in 0..100 && brightness in 1..100) { "总体速度或亮度超出范围" }
        // Configs without an editor section are treated as AI-generated
        val source = if (editor == null) {
            "ai"
        } else if (customStyle) {
            // For custom configs, only "ai" or "advanced" is kept; any other source becomes
            // "advanced".
            editor.optString("source")?.takeIf { it in setOf("ai", "advanced") } ?: "advanced"
        } else {
            "simple"
        }
        return DecodedConfig(
            name = root.optString("name", "导入灯效").trim().take(40).ifBlank { "导入灯效" },
            frames = Br62MacroStore.resolveGeneratedFrames(result, source, effectId, palette, speed, brightness),
            source = source,
            effectId = effectId,
            palette = palette,
            speed = speed,
            brightness = brightness
        )
    }

    fun encode(name: String, frames: List<Frame>): String {
        // This mirrors parseConfig's frame-count limit, so the output can be parsed again.
        require(frames.size in 1..15)
        val root = JSONObject()
            .put("schema", SCHEMA)
            .put("name", name.take(40))
        val array = JSONArray()
        frames.forEach { frame ->
            array.put(
                JSONObject()
                    .put("duration", frame.duration)
                    .put("interval", frame.interval)
                    .put("brightness", frame.brightness)
                    .put("colors", JSONArray(frame.colors.map { String.format("#%06X", it and 0xFFFFFF) }))
            )
        }
        root.put("frames", array)
        return root.toString(2)
    }

    /**
     * The frame JSON is parsed back into an object so that the editor section can be added; an
     * empty palette is left out, so parsing gives an empty list.
     */
    fun encode(config: Br62MacroStore.SavedConfig): String = JSONObject(encode(config.name, config.frames)).apply {
        put("editor", JSONObject()
            .put("source", config.source)
            .put("effectId", config.effectId ?: JSONObject.NULL)
            .put("speed", config.speed)
            .put("brightness", config.brightness)
            .apply {
                if (config.palette.isNotEmpty()) put("palette", JSONArray(config.palette.map { String.format("#%06X", it and 0xFFFFFF) }))
            })
    }.toString(2)

    private fun normalizeJsonText(text: String): String {
        // Removes code-fence markers, then keeps the outermost braces; for example, "Here: {...}
        // ok" becomes "{...}".
        val trimmed = text.trim().removePrefix("```json").removePrefix("```JSON").removePrefix("```").removeSuffix("```").trim()
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        // Without a usable brace pair, the trimmed text is returned unchanged, and the JSONObject
        // constructor then rejects it.
        return if (start >= 0 && end >= start) trimmed.substring(start, end + 1) else trimmed
    }

    private fun parseColor(value: Any): Int {
        val number = when (value) {
            is Number -> value.toInt()
            is String -> {
                // Accepts "#", "0x" or "0X" prefixes, or six bare hex digits.
                val hex = value.trim().removePrefix("#").removePrefix("0x").removePrefix("0X")
                require(hex.matches(Regex("[0-9A-Fa-f]{6}"))) { "颜色必须为 #RRGGBB：$value" }
                hex.toInt(16)
            }
            else -> error("颜色格式无效：$value")
        }
        // Masking keeps only the low 24 bits, so a number such as -1 becomes 0xFFFFFF.
        return number and 0xFFFFFF
    }
}
