/*
 * Loads a native emulation bridge and finds the emulator cores packaged in the app's native
 * library directory. The bridge library loads once, when the object is first used. Its success
 * flag and any error text are kept, and the lookups that check bridgeLoaded depend on them. Each
 * system name maps to an ordered list of file names. Only files that exist, exceed 16 KiB and fit
 * the device page size survive, and corePath takes the first survivor. The external functions take
 * the Long handle that nativeCreate returns, up to nativeDestroy.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Build
import java.io.File

object NativeRetroCore {
    private val bridgeLoaded: Boolean
    private var bridgeError: String = ""

    init {
        // A load failure is caught, so the object still initialises. The exception's message, or
        // its class name when it has none, is stored for coreMissingMessage.
        bridgeLoaded = runCatching {
            System.loadLibrary("native_retro_bridge")
            bridgeError = ""
            true
        }.getOrElse {
            bridgeError = it.message ?: it.javaClass.simpleName
            false
        }
    }

    fun bridgeAvailable(): Boolean = bridgeLoaded

    fun bridgeLoadError(): String = bridgeError

    fun supportedCoreNames(): Set<String> = setOf("ps1", "snes", "megadrive", "gba")

    /**
     * With no ABIs reported, the joined string is empty and the fallback label is used instead.
     */
    fun currentAbiLabel(): String = Build.SUPPORTED_ABIS.joinToString(",").ifBlank { "desconhecida" }

    fun nativeLibraryDir(context: Context): String {
        // A null directory becomes empty, which every caller that checks it treats as no cores.
        return context.applicationInfo.nativeLibraryDir ?: ""
    }

    fun coreAvailable(context: Context, coreName: String): Boolean {
        return bridgeLoaded && corePathCandidates(context, coreName).isNotEmpty()
    }

    /**
     * Unlike coreAvailable, only the first-choice file counts, not its alternates. For example,
     * snes with only libsnes9x2002 present is available but not preferred.
     */
    fun preferredCoreAvailable(context: Context, coreName: String): Boolean {
        return bridgeLoaded && canonicalPackagedCoreAvailable(context, coreName)
    }

    fun corePathCandidates(context: Context, coreName: String): List<String> {
        if (!bridgeLoaded) return emptyList()
        val nativeDir = nativeLibraryDir(context)
        if (nativeDir.isBlank()) return emptyList()
        // Keep only real libraries whose ELF layout fits the device page size.
        return coreFileCandidates(nativeDir, coreName)
            .distinct()
            .filter { path ->
                val file = File(path)
                file.isFile &&
                    file.length() > 16_384L &&
                    NativePageSizeCompat.elfCompatibleWithCurrentPageSize(file)
            }
    }

    fun corePath(context: Context, coreName: String): String {
        return corePathCandidates(context, coreName).firstOrNull().orEmpty()
    }

    fun canonicalPackagedCoreAvailable(context: Context, coreName: String): Boolean {
        val nativeDir = nativeLibraryDir(context)
        if (nativeDir.isBlank()) return false
        // Names are trimmed and lower-cased, so " SNES " matches "snes", and an unknown name
        // returns false at once.
        val target = when (coreName.trim().lowercase()) {
            "ps1" -> File(nativeDir, "libpcsx_rearmed_libretro_android.so")
            "snes" -> File(nativeDir, "libsnes9x_libretro_android.so")
            "megadrive" -> File(nativeDir, "libgenesis_plus_gx_libretro_android.so")
            "gba" -> File(nativeDir, "libmgba_libretro_android.so")
            else -> return false
        }
        return target.isFile &&
            target.length() > 16_384L &&
            NativePageSizeCompat.elfCompatibleWithCurrentPageSize(target)
    }

    fun coreMissingMessage(context: Context, coreName: String): String {
        if (!bridgeLoaded) {
            // Bridge failure is reported before any core detail, since coreAvailable is false
            // without the bridge.
            return "Motor nativo principal não carregou para ABI ${currentAbiLabel()}. Erro: ${bridgeError.ifBlank { "não informado" }}"
        }
        // File names are listed even when the directory is blank. An unknown core gives an empty
        // list, so the generic text is shown.
        val expected = coreFileCandidates(nativeLibraryDir(context), coreName)
            .joinToString(", ") { File(it).name }
        return "Core $coreName não foi empacotado para ABI ${currentAbiLabel()}. Esperado no APK: ${expected.ifBlank { "core compatível" }}."
    }

    fun availableCoreFiles(context: Context): List<String> {
        val nativeDir = nativeLibraryDir(context)
        if (nativeDir.isBlank()) return emptyList()
        // listFiles returns null when the directory cannot be read, which yields an empty list.
        return File(nativeDir).listFiles()
            ?.filter { it.isFile && it.name.endsWith(".so", ignoreCase = true) }
            ?.map { it.name }
            ?.distinct()
            ?.sorted()
            ?: emptyList()
    }

    /**
     * Order matters: the first path is the canonical core, and corePath picks the earliest path
     * that passes the file checks.
     */
    fun coreFileCandidates(nativeDir: String, coreName: String): List<String> {
        return when (coreName.trim().lowercase()) {
            "ps1" -> listOf("$nativeDir/libpcsx_rearmed_libretro_android.so")
            "snes" -> listOf(
                "$nativeDir/libsnes9x_libretro_android.so",
                "$nativeDir/libsnes9x2002_libretro_android.so"
            )
            "megadrive" -> listOf(
                "$nativeDir/libgenesis_plus_gx_libretro_android.so",
                "$nativeDir/libpicodrive_libretro_android.so"
            )
            "gba" -> listOf(
                "$nativeDir/libmgba_libretro_android.so",
                "$nativeDir/libgpsp_libretro_android.so"
            )
            else -> emptyList()
        }
    }

    /**
     * Opens a session for the given core and ROM and returns the handle that the other native
     * functions take.
     */
    external fun nativeCreate(
        corePath: String,
        romPath: String,
        saveDir: String,
        systemDir: String,
        lowMemory: Boolean,
        requestedPlayers: Int,
        allowHardwareRender: Boolean
    ): Long

    external fun nativeDestroy(handle: Long)
    external fun nativeReset(handle: Long)
    external fun nativeRunFrame(
        handle: Long,
        pixels: IntArray,
        width: Int,
        height: Int
    ): Int
    external fun nativeReadAudio(handle: Long, outSamples: ShortArray, maxSamples: Int): Int
    external fun nativeClearAudio(handle: Long)
    external fun nativeGetFrameWidth(handle: Long): Int
    external fun nativeGetFrameHeight(handle: Long): Int
    external fun nativeGetSampleRate(handle: Long): Int

    external fun nativeGetFps(handle: Long): Float
    external fun nativeSerialize(handle: Long): ByteArray?
    external fun nativeUnserialize(handle: Long, state: ByteArray): Boolean

    external fun nativeSetAnalogForPlayer(handle: Long, player: Int, stick: Int, x: Float, y: Float)
    external fun nativeSetButton(handle: Long, button: Int, pressed: Boolean)
    external fun nativeSetButtonForPlayer(handle: Long, player: Int, button: Int, pressed: Boolean)
}
