/*
 * Checks SharedCallbacks kind by kind: list encoding, the lines logged under ProfileInstaller,
 * which container construct returns, and the summary of an unset preference. It also checks the
 * lookup of native libraries across the base and split APKs named in applicationInfo.
 */
package app.profile

import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import app.bridge.EngineLog
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SharedCallbacksTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listRoundTrip() {
        val list = listOf("a", 1, "b")
        assertEquals(list, SharedCallbacks(7).decodeList(SharedCallbacks(7).encodeList(list)))
        // Kind 7 must give the mixed list back whole, while kind 0 must give back only its
        // strings, dropping 1.
        assertEquals(listOf("a", "b"), SharedCallbacks(0).decodeList(SharedCallbacks(0).encodeList(list)))
    }

    @Test
    fun diagnosticsLogging() {
        val error = IOException("disk")
        // Kind 12 must write nothing under the ProfileInstaller tag; kind 0 must write one line
        // for each of the four calls below, in order.
        SharedCallbacks(12).d(1, null)
        SharedCallbacks(12).g()
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())
        SharedCallbacks(0).d(1, null)
        SharedCallbacks(0).d(7, error)
        // An unlisted code such as 99 must still log, with an empty message at debug level.
        SharedCallbacks(0).d(99, null)
        SharedCallbacks(0).g()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(
            listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            logs.map { it.msg },
        )
        // Only the line for code 7 is at error level, and it carries the IOException passed in.
        assertEquals(listOf(Log.DEBUG, Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertEquals(error, logs[1].throwable)
    }

    @Test
    fun containers() {
        assertTrue(SharedCallbacks(25).construct() is ConcurrentHashMap<*, *>)
        assertTrue(SharedCallbacks(26).construct() is TreeMap<*, *>)
        assertTrue(SharedCallbacks(27).construct() is LinkedHashMap<*, *>)
        assertTrue(SharedCallbacks(28).construct() is com.google.gson.internal.LinkedTreeMap<*, *>)
        assertTrue(SharedCallbacks(0).construct() is TreeSet<*>)
    }

    @Test
    fun preferenceSummary() {
        assertEquals("Not set", SharedCallbacks(10).getSummary(EditTextPreference(context)))
        assertEquals("Not set", SharedCallbacks(0).getSummary(ListPreference(context)))
    }

    private fun apk(name: String, vararg entries: String): String {
        val file = folder.newFile(name)
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() } }
        return file.path
    }

    @Test
    fun nativeLibraryLookup() {
        val base = apk("base.apk", "lib/x86/libfoo.so", "lib/arm64-v8a/libfoo.so")
        // An empty file is not a zip archive; it is listed as a split but must yield no library.
        val broken = folder.newFile("broken.apk").path
        val split = apk("split.apk", "lib/x86_64/libfoo.so", "lib/x86_64/libonly.so")
        context.applicationInfo.sourceDir = base
        context.applicationInfo.splitSourceDirs = null
        assertArrayEquals(arrayOf(base), SharedCallbacks.getApkPaths(context))
        context.applicationInfo.splitSourceDirs = arrayOf(broken, split)
        // The base path comes first, then the splits in their given order, the broken one
        // included.
        assertArrayEquals(arrayOf(base, broken, split), SharedCallbacks.getApkPaths(context))

        // libfoo.so sits under x86 and arm64-v8a in the base and under x86_64 in the split, while
        // broken.apk adds nothing.
        assertEquals(setOf("x86", "arm64-v8a", "x86_64"), SharedCallbacks.findLibraryNames(context, "libfoo.so").toSet())
        val logger = EngineLog.instance()
        // With arm64-v8a listed before x86, the entry must be the base's arm64-v8a one.
        val foo = SharedCallbacks.findLibraryEntry(context, arrayOf("arm64-v8a", "x86"), "libfoo.so", logger)!!
        assertEquals(base, foo.zipFile!!.name)
        assertEquals("lib/arm64-v8a/libfoo.so", foo.zipEntry!!.name)
        val only = SharedCallbacks.findLibraryEntry(context, arrayOf("x86_64"), "libonly.so", logger)!!
        // libonly.so exists only in the split, so the entry must come from that file.
        assertEquals(File(split).path, only.zipFile!!.name)
        assertNull(SharedCallbacks.findLibraryEntry(context, arrayOf("x86"), "libbar.so", logger))

        SharedCallbacks.closeQuietly(null)
        // closeQuietly must swallow both a null and an IOException thrown by close.
        SharedCallbacks.closeQuietly(Closeable { throw IOException("closed") })
        SharedCallbacks.closeQuietly(foo.zipFile)
    }
}
