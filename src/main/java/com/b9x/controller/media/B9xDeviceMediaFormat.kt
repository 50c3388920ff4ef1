/*
 * Classifies media as image, GIF or video by checking signature bytes first, then the MIME type,
 * then the name's extension with any query dropped, and defaults to image. A GIF header's
 * dimensions can also be checked against a pixel budget.
 */
package com.b9x.controller.media

object B9xDeviceMediaFormat {
    enum class Kind { IMAGE, GIF, VIDEO }

    fun detect(header: ByteArray, mime: String? = null, name: String? = null): Kind {
        if (header.matchesAt(0, "GIF87a") || header.matchesAt(0, "GIF89a")) return Kind.GIF
        if (header.matchesAt(4, "ftyp") || (header.matchesAt(0, "RIFF") && header.matchesAt(8, "AVI "))) return Kind.VIDEO
        // EBML header (Matroska / WebM)
        if (header.take(4).map(Byte::toInt).map { it and 0xff } == listOf(0x1a, 0x45, 0xdf, 0xa3)) return Kind.VIDEO
        if (
            header.matchesAt(1, "PNG") ||
            (header.matchesAt(0, "RIFF") && header.matchesAt(8, "WEBP")) ||
            (header.size >= 2 && header[0] == 0xff.toByte() && header[1] == 0xd8.toByte())
        ) return Kind.IMAGE

        if (mime?.startsWith("video/", ignoreCase = true) == true) return Kind.VIDEO
        if (mime.equals("image/gif", ignoreCase = true)) return Kind.GIF
        // For example, "clip.MP4?x=1" yields "mp4" and VIDEO, while a name without a dot yields ""
        // and IMAGE.
        return when (name?.substringBefore('?')?.substringAfterLast('.', "")?.lowercase()) {
            "gif" -> Kind.GIF
            "mp4", "mov", "m4v", "3gp", "3gpp", "mkv", "webm", "avi", "video" -> Kind.VIDEO
            else -> Kind.IMAGE
        }
    }

    fun legacyGifWithinBudget(header: ByteArray): Boolean {
        if (header.size < 10 || detect(header) != Kind.GIF) return false
        // Reads the GIF logical screen width and height at offsets 6 and 8; 640×480 is 307200
        // pixels, within 1920×1080, while a zero side fails.
        val width = header.readU16(6)
        val height = header.readU16(8)
        return width > 0 && height > 0 && width.toLong() * height <= 1920 * 1080
    }

    /**
     * The size check runs first, so short headers return false instead of indexing past the end;
     * bytes are compared unsigned.
     */
    private fun ByteArray.matchesAt(offset: Int, text: String): Boolean =
        size >= offset + text.length && text.indices.all { (this[offset + it].toInt() and 0xff) == text[it].code }

    // Little-endian unsigned 16-bit value
    private fun ByteArray.readU16(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
}
