/*
 * Keeps a per-device album of 160×160 square PNG images under the app files directory, storing
 * each image's original bytes beside it. The id and label of each entry live in a JSON array in
 * shared preferences; list() rebuilds file paths from the ids and drops entries whose PNG is gone.
 * importStatic downsamples, center-crops and scales an image, writes both files, then rewrites the
 * metadata. Id 11 holds a hue-shifted logo built from a bundled drawable. Cropped previews and
 * upload files are made from the stored original bytes by Br62ImageCodec.
 */
package com.b9x.controller.br62

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.b9x.controller.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class Br62MediaStore(
    private val context: Context,
    address: String?,
) {
    /**
     * Strips non-alphanumerics, so "AA:BB:CC" becomes "AABBCC"; a null or fully stripped address
     * falls back to "unbound" and shares one directory and key set.
     */
    private val key = address.orEmpty().replace(Regex("[^a-zA-Z0-9]"), "").ifEmpty { "unbound" }
    private val dir = File(context.filesDir, "br62_album/$key").apply { mkdirs() }
    private val prefs: SharedPreferences = context.getSharedPreferences("br62_album_v08160", Context.MODE_PRIVATE)

    data class Entry(val id: Int, val file: File, val sourceFile: File, val label: String)
    /**
     * Any JSON or preference failure yields an empty list rather than an exception.
     */
    fun list(): List<Entry> = runCatching {
        val array = JSONArray(prefs.getString("$key.album", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            val id = it.getInt("id")
            Entry(id, File(dir, "$id.png"), File(dir, "$id.src"), it.optString("label", "图片"))
        }.filter { it.file.isFile }
    }.getOrDefault(emptyList())

    /**
     * Ignores logo id 11: ids 12 and 15 give 16, and an album with no other ids gives 12; the
     * result is capped at 65532.
     */
    fun nextId(): Int = (list().map { it.id }.filter { it != 11 }.maxOrNull()?.plus(1) ?: 12).coerceAtMost(65532)
    fun lastUploadedId(): Int? = prefs.getInt("$key.lastUploadedId", -1).takeIf { it >= 0 }
    fun markUploaded(id: Int) { prefs.edit().putInt("$key.lastUploadedId", id).apply() }
    /**
     * Removes both files, rewrites the metadata without the id, and clears the upload marker if it
     * pointed at this id.
     */
    fun delete(id: Int) {
        val entries = list()
        entries.find { it.id == id }?.let { it.file.delete(); it.sourceFile.delete() }
        save(entries.filterNot { it.id == id })
        if (lastUploadedId() == id) prefs.edit().remove("$key.lastUploadedId").apply()
    }

    /**
     * Replaces the stored array as a whole and persists only id and label.
     */
    private fun save(entries: List<Entry>) {
        // 相册元数据用 commit 同步落盘。
        prefs.edit().putString("$key.album", JSONArray(entries.map { JSONObject().put("id", it.id).put("label", it.label) }).toString()).commit()
    }

    fun importStatic(encoded: ByteArray, id: Int, label: String = if (id == 11) "LOGO" else "图片 $id"): Entry {
        require(Br62StaticImageFormat.isJpgOrPng(encoded)) { "仅允许 JPG / PNG；GIF 下发尚未证实" }
        // A bounds-only decode reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
        // Rejects headers that decode to no size and images above 40,000,000 pixels; the product
        // is computed as a Long so it cannot overflow Int.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000L) { "图片尺寸异常或超过 4000 万像素" }
        // Picks the smallest power of two that brings the shorter side to 640 or less; for
        // 3000×4000 this yields 8 (3000, 1500, 750, then 375).
        val sample = generateSequence(1) { it * 2 }.dropWhile { minOf(bounds.outWidth, bounds.outHeight) / it > 640 }.first()
        val source = BitmapFactory.decodeByteArray(encoded, 0, encoded.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("图片解码失败")
        val side = minOf(source.width, source.height)
        // Takes a centered square of the shorter side's length.
        val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(cropped, 160, 160, true)
        val file = File(dir, "$id.png")
        val sourceFile = File(dir, "$id.src").apply { writeBytes(encoded) }
        FileOutputStream(file).use { require(scaled.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // The create calls may return their input unchanged, so identity checks keep a bitmap from
        // being recycled twice.
        if (scaled !== cropped && scaled !== source) scaled.recycle()
        if (cropped !== source) cropped.recycle()
        source.recycle()
        val entry = Entry(id, file, sourceFile, label)
        // Drops any existing entry with this id and appends the new one at the end.
        save(list().filterNot { it.id == id } + entry)
        return entry
    }

    /**
     * Falls back to the 160×160 PNG when the original bytes file is missing.
     */
    fun sourceBytes(entry: Entry): ByteArray = entry.sourceFile.takeIf { it.isFile }?.readBytes() ?: entry.file.readBytes()
    fun croppedPreview(entry: Entry, zoom: Float, offsetX: Float, offsetY: Float, size: Int = 320): Bitmap =
        Br62ImageCodec.decodeCroppedBitmap(sourceBytes(entry), zoom, offsetX, offsetY, size)
    fun createCroppedUpload(entry: Entry, zoom: Float, offsetX: Float, offsetY: Float): File =
        File(dir, "${entry.id}_upload.png").apply {
            writeBytes(Br62ImageCodec.cropToPng(sourceBytes(entry), zoom, offsetX, offsetY))
        }
    fun hue(): Float = prefs.getFloat("$key.logoHue", 0f)

    /**
     * Copies into a mutable ARGB_8888 bitmap so setPixels works, then rotates each pixel's hue by
     * the given amount while keeping its alpha.
     */
    fun logoBitmap(hue: Float): Bitmap {
        val source = BitmapFactory.decodeResource(context.resources, R.drawable.br62_logo_source)
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true); source.recycle()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val hsv = FloatArray(3)
        for (index in pixels.indices) {
            val alpha = Color.alpha(pixels[index])
            Color.colorToHSV(pixels[index], hsv)
            hsv[0] = (hsv[0] + hue) % 360f
            pixels[index] = Color.HSVToColor(alpha, hsv)
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return bitmap
    }

    fun generateLogo(hue: Float): Entry {
        val logo = logoBitmap(hue)
        val output = ByteArrayOutputStream()
        logo.compress(Bitmap.CompressFormat.PNG, 100, output)
        logo.recycle()
        // Stores the logo as id 11, then saves the hue so hue() returns it.
        return importStatic(output.toByteArray(), 11, "LOGO").also { prefs.edit().putFloat("$key.logoHue", hue).commit() }
    }
}
