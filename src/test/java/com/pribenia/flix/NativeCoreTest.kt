/*
 * Checks the page-size test for shared libraries and the lookups that find packaged emulator
 * cores, using ELF files made on the spot. The private builder writes only the ELF header and
 * program header table. It pads the file to the requested length or cuts it short, so each case
 * changes one thing: word size, byte order, segment alignment or length. The second test points
 * the Robolectric application's native library directory at a temporary folder, so every core
 * lookup reads only what the test wrote there.
 */
package com.pribenia.flix

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {

    /**
     * Each test gets its own folder, removed afterwards, so files never carry over from one test
     * to another.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** A minimal ELF file: header, then one program header per entry of [aligns] (PT_LOAD, or PT_NOTE when negative). */
    private fun elf(file: File, is64: Boolean, bigEndian: Boolean, aligns: List<Long>, size: Int = 20_000): File {
        val order = if (bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        val ehSize = if (is64) 64 else 52
        val phSize = if (is64) 56 else 32
        // The buffer always holds at least the headers, so the writes below cannot overflow when
        // size is smaller; the copy at the end then trims the file back to size.
        val buf = ByteBuffer.allocate(maxOf(size, ehSize + aligns.size * phSize)).order(order)
        // Magic bytes come first, then the class byte (1 for 32-bit, 2 for 64-bit), the data byte
        // (1 little-endian, 2 big-endian) and version 1; every later multi-byte field uses the
        // chosen byte order.
        buf.put(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), if (is64) 2 else 1, if (bigEndian) 2 else 1, 1))
        // The program header table offset points right after the ELF header, so the entries start
        // at ehSize.
        if (is64) buf.putLong(0x20, ehSize.toLong()) else buf.putInt(0x1C, ehSize)
        buf.putShort(if (is64) 0x36 else 0x2A, phSize.toShort())
        buf.putShort(if (is64) 0x38 else 0x2C, aligns.size.toShort())
        aligns.forEachIndexed { i, align ->
            val at = ehSize + i * phSize
            // p_type of each entry is 1 (PT_LOAD) or 4 (PT_NOTE), chosen by the sign of the list
            // value.
            buf.putInt(at, if (align < 0) 4 else 1)
            // p_align sits at offset 0x30 in a 64-bit entry and at 0x1C in a 32-bit one; a note
            // entry gets alignment 4.
            if (is64) buf.putLong(at + 0x30, if (align < 0) 4 else align) else buf.putInt(at + 0x1C, if (align < 0) 4 else align.toInt())
        }
        // With size = 80 and one 64-bit entry, the buffer holds 64 + 56 = 120 bytes, so the file
        // ends partway through the program header table.
        file.writeBytes(buf.array().copyOf(size))
        return file
    }

    @Test
    fun elfLoadSegmentsMustFitThePageSize() {
        // 64 KB is a multiple of every page size (4, 16, 64 KB); 512 bytes fits none.
        assertTrue(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(elf(tmp.newFile(), true, false, listOf(0x10000, -1, 0x10000))))
        assertTrue(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(elf(tmp.newFile(), false, true, listOf(0x10000))))
        assertFalse(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(elf(tmp.newFile(), true, false, listOf(0x10000, 0x200))))
        // With a note as its only program header, the file has no loadable segment, and the check
        // refuses it.
        assertFalse(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(elf(tmp.newFile(), true, false, listOf(-1))))
        assertFalse(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(tmp.newFile().apply { writeText("not an elf file at all") }))
        assertFalse(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(elf(tmp.newFile(), true, false, listOf(0x10000), size = 80)))
        assertFalse(NativePageSizeCompat.elfCompatibleWithCurrentPageSize(File(tmp.root, "missing.so")))
    }

    @Test
    fun coreLookupsReadTheNativeLibraryDir() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = tmp.newFolder("lib")
        ctx.applicationInfo.nativeLibraryDir = dir.absolutePath
        elf(File(dir, "libmgba_libretro_android.so"), true, false, listOf(0x10000))
        // This file is correctly aligned but only 16 384 bytes long, so only its length can make
        // it fail.
        elf(File(dir, "libsnes9x_libretro_android.so"), true, false, listOf(0x10000), size = 16_384)
        elf(File(dir, "libsnes9x2002_libretro_android.so"), true, false, listOf(0x10000))
        elf(File(dir, "libgenesis_plus_gx_libretro_android.so"), true, false, listOf(0x200))

        // The platform name is accepted with spaces around it and in upper case.
        assertTrue(NativeRetroCore.canonicalPackagedCoreAvailable(ctx, " GBA "))
        // The valid snes9x2002 file is not used in place of the rejected snes9x one.
        assertFalse("16 384 bytes is too small", NativeRetroCore.canonicalPackagedCoreAvailable(ctx, "snes"))
        assertFalse("misaligned", NativeRetroCore.canonicalPackagedCoreAvailable(ctx, "megadrive"))
        assertFalse(NativeRetroCore.canonicalPackagedCoreAvailable(ctx, "ps1"))
        // The snes lookup names both snes9x files in this order, and n64 maps to no file name.
        assertEquals(listOf("$dir/libsnes9x_libretro_android.so", "$dir/libsnes9x2002_libretro_android.so"),
            NativeRetroCore.coreFileCandidates(dir.path, "snes"))
        assertEquals(emptyList<String>(), NativeRetroCore.coreFileCandidates(dir.path, "n64"))
        // All four files are counted, including the short one and the misaligned one, so this
        // listing skips the checks that canonicalPackagedCoreAvailable applies.
        assertEquals(4, NativeRetroCore.availableCoreFiles(ctx).size)

        // No native bridge library on this host: every path-based lookup reports nothing, with the bridge's message.
        assertFalse(NativeRetroCore.bridgeAvailable())
        assertEquals(emptyList<String>(), NativeRetroCore.corePathCandidates(ctx, "gba"))
        assertFalse(NativeRetroCore.coreAvailable(ctx, "gba"))
        assertEquals("", NativeRetroCore.corePath(ctx, "gba"))
        assertTrue(NativeRetroCore.coreMissingMessage(ctx, "gba").startsWith("Motor nativo principal não carregou"))
    }
}
