package com.pribenia.flix

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Tells whether a native library can be mapped on this device: every loadable segment of the ELF
 * file must be aligned to a multiple of the page size (4 KB, or 16 KB on newer devices).
 */
object NativePageSizeCompat {

    private const val PT_LOAD = 1

    /** False for a file that is not a readable ELF, or that has no loadable segment. */
    fun elfCompatibleWithCurrentPageSize(file: File): Boolean {
        val pageSize = currentPageSize()
        return try {
            RandomAccessFile(file, "r").use { loadSegmentsFit(it, pageSize) }
        } catch (_: Exception) {
            false
        }
    }

    private fun currentPageSize(): Long {
        val size = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(0L)
        return if (size > 0L) size else 4096L
    }

    private fun loadSegmentsFit(raf: RandomAccessFile, pageSize: Long): Boolean {
        val ident = read(raf, 0L, 16, ByteOrder.LITTLE_ENDIAN) ?: return false
        if (ident.get(0) != 0x7F.toByte() || ident.get(1) != 'E'.code.toByte() ||
            ident.get(2) != 'L'.code.toByte() || ident.get(3) != 'F'.code.toByte()
        ) return false
        // EI_CLASS: 1 = 32-bit, 2 = 64-bit. EI_DATA: 1 = little endian, 2 = big endian.
        val is64 = when (ident.get(4).toInt()) {
            1 -> false
            2 -> true
            else -> return false
        }
        val order = when (ident.get(5).toInt()) {
            1 -> ByteOrder.LITTLE_ENDIAN
            2 -> ByteOrder.BIG_ENDIAN
            else -> return false
        }

        val header = read(raf, 0L, if (is64) 64 else 52, order) ?: return false
        val phOff = if (is64) header.getLong(0x20) else header.getInt(0x1C).toLong() and 0xFFFFFFFFL
        val phEntSize = header.getShort(if (is64) 0x36 else 0x2A).toInt() and 0xFFFF
        val phNum = header.getShort(if (is64) 0x38 else 0x2C).toInt() and 0xFFFF
        if (phNum == 0 || phEntSize < (if (is64) 56 else 32)) return false
        val tableSize = phEntSize.toLong() * phNum
        if (tableSize > Int.MAX_VALUE) return false
        val table = read(raf, phOff, tableSize.toInt(), order) ?: return false

        var loadSegments = 0
        for (i in 0 until phNum) {
            val entry = i * phEntSize
            if (table.getInt(entry) != PT_LOAD) continue
            loadSegments++
            val align = if (is64) table.getLong(entry + 0x30) else table.getInt(entry + 0x1C).toLong() and 0xFFFFFFFFL
            if (align < pageSize || align % pageSize != 0L) return false
        }
        return loadSegments > 0
    }

    /** The bytes at [offset], or null when the file is too short. */
    private fun read(raf: RandomAccessFile, offset: Long, size: Int, order: ByteOrder): ByteBuffer? {
        if (offset < 0L || offset + size > raf.length()) return null
        val bytes = ByteArray(size)
        raf.seek(offset)
        raf.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(order)
    }
}
