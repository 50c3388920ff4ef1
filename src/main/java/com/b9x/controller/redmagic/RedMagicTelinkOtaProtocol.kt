/*
 * Builds and checks the byte streams for a Telink BIN over-the-air update. A firmware image is
 * validated first and then sent as packetCount data packets of 20 bytes. Each packet holds a
 * two-byte little-endian index, 16 image bytes and a CRC-16 over those first 18 bytes. An end
 * packet naming the last index follows the data packets.
 */
package com.b9x.controller.redmagic

import java.util.zip.CRC32

/**
 * Pure BLE packet helpers for the Telink BIN OTA service.
 */
internal object RedMagicTelinkOtaProtocol {
    const val SERVICE = "00010203-0405-0607-0809-0a0b0c0d1912"
    const val CHARACTERISTIC = "00010203-0405-0607-0809-0a0b0c0d2b12"
    const val MAX_SIZE = 0x1F000

    /** Reads a little-endian unsigned 32-bit value. */
    fun u32(b: ByteArray, offset: Int) = (0..3).fold(0L) { n, i -> n or ((b[offset + i].toLong() and 255) shl (8 * i)) }

    /** Checks the Telink BIN length, KNLT marker, header length and CRC32. */
    fun validate(b: ByteArray) {
        // The size must be whole 16-byte blocks followed by a 4-byte CRC trailer, for example
        // 0x404 bytes.
        require(b.size in 0x400 until MAX_SIZE && b.size % 16 == 4) { "不是本设备支持的 Telink BIN 长度" }
        require(b.copyOfRange(8, 12).contentEquals(byteArrayOf('K'.code.toByte(), 'N'.code.toByte(), 'L'.code.toByte(), 'T'.code.toByte()))) { "缺少 Telink KNLT 文件标识" }
        require(u32(b, 24) == b.size.toLong()) { "BIN 文件头长度与实际长度不一致" }
        val crc = CRC32()
        crc.update(b, 0, b.size - 4)
        // The trailer holds the bitwise complement of the standard CRC32 of every byte before it,
        // stored little-endian.
        require(u32(b, b.size - 4) == crc.value xor 0xFFFFFFFFL) { "BIN CRC32 校验失败" }
    }

    /** CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF. */
    fun crc16(bytes: ByteArray, length: Int = bytes.size): Int {
        var crc = 0xFFFF
        repeat(length) {
            crc = crc xor (bytes[it].toInt() and 255)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return crc
    }

    fun packetCount(b: ByteArray) = (b.size + 15) / 16
    fun packet(b: ByteArray, index: Int): ByteArray {
        require(index in 0 until packetCount(b))
        // Unused tail bytes of the final data packet stay 0xFF.
        val p = ByteArray(20) { 0xFF.toByte() }
        p[0] = index.toByte(); p[1] = (index ushr 8).toByte()
        b.copyInto(p, 2, index * 16, minOf(index * 16 + 16, b.size))
        val crc = crc16(p, 18)
        p[18] = crc.toByte(); p[19] = (crc ushr 8).toByte()
        return p
    }
    fun end(lastIndex: Int): ByteArray {
        require(lastIndex in 0 until 0xFFFF)
        val p = ByteArray(20); p[0] = 2; p[1] = 0xFF.toByte(); p[2] = lastIndex.toByte(); p[3] = (lastIndex ushr 8).toByte()
        // Bytes 4 and 5 carry the low 16 bits of the index's bitwise complement as a cross-check.
        val inv = lastIndex.inv(); p[4] = inv.toByte(); p[5] = (inv ushr 8).toByte()
        return p
    }
}
