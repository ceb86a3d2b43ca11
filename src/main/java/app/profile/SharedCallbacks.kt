/*
 * One class whose behaviour is chosen by the integer kind fixed at construction; each method
 * switches on kind. An instance can therefore act as a Flutter method handler, a ProfileInstaller
 * result logger, a Gson object constructor, a preference summary source, or a Base64 list codec.
 * The EngineMessenger constructor registers a handler on the "flutter/deferredcomponent" channel.
 * The companion's static helpers locate a native library inside the app's APKs. getApkPaths
 * supplies the base and split APK paths. findLibraryNames collects the ABIs that contain the
 * library, and findLibraryEntry returns the first entry found for a given ABI order.
 */
package app.profile

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.bridge.EngineLog
import app.bridge.MethodResult
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.zip.ZipFile
import k.t_2

class SharedCallbacks : MethodChannel.MethodCallHandler, Q.e_2, k.o_2, ObjectConstructor<Any> {
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, owner: Any?) {
        this.kind = kind
    }

    constructor() {
        kind = 21
        p.b_2()
        p.e_2()
    }

    constructor(messenger: EngineMessenger) {
        kind = 4
        val handler = CallbackHolder(6, this)
        // Registration happens inside the constructor, so creating the instance is enough to start
        // receiving calls on that channel. The handler is a CallbackHolder wrapping this instance.
        MethodChannel(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler)
        EngineLog.instance()
        HashMap<Any, Any>()
    }

    private fun clearState() {}

    private fun ignoreResult(code: Int, data: Serializable?) {}

    override fun a(menu: k.j_2?, allMenusAreClosing: Boolean) {}

    override fun c(subMenu: t_2?): Boolean {
        return false
    }

    /**
     * Kind 12 drops every result; all other kinds log. Codes 6, 7 and 8 go to the error log with
     * data cast to Throwable, so data must be a Throwable or null for them. Other codes log at
     * debug level, and a code without a name, such as 9, logs an empty string.
     */
    override fun d(code: Int, data: Serializable?) {
        when (kind) {
            12 -> {
                // this kind does not report results
            }
            else -> {
                val name = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", name)
                } else {
                    Log.e("ProfileInstaller", name, data as Throwable?)
                }
            }
        }
    }

    fun decodeList(listString: String): List<*>? {
        when (kind) {
            7 -> {
                try {
                    // Kind 7 wraps IOException and ClassNotFoundException in RuntimeException and
                    // may return null. Other kinds let those exceptions propagate, require a
                    // non-null List, and filter it.
                    return ObjectInputStream(ByteArrayInputStream(Base64.decode(listString, 0))).readObject() as List<*>?
                } catch (e: IOException) {
                    throw RuntimeException(e)
                } catch (e: ClassNotFoundException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val bytes = Base64.decode(listString, 0)
                val decoded = ObjectInputStream(ByteArrayInputStream(bytes)).readObject()
                val items = decoded as List<*>
                val strings = ArrayList<String>()
                // keep only the string elements
                for (item in items) {
                    if (item is String) {
                        strings.add(item)
                    }
                }
                return strings
            }
        }
    }

    @Throws(IOException::class)
    fun encodeList(list: List<*>): String {
        // Both branches produce the same text: the list is Java-serialised, then Base64-encoded
        // with flag 0 (DEFAULT), which wraps lines; decodeList reverses this. Every element must
        // be serialisable. Kind 7 rethrows IOException wrapped in RuntimeException, while other
        // kinds throw it as declared.
        when (kind) {
            7 -> {
                try {
                    val stream = ByteArrayOutputStream()
                    val objectStream = ObjectOutputStream(stream)
                    objectStream.writeObject(list)
                    objectStream.flush()
                    return Base64.encodeToString(stream.toByteArray(), 0)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val stream = ByteArrayOutputStream()
                val objectStream = ObjectOutputStream(stream)
                objectStream.writeObject(list)
                objectStream.flush()
                val encoded = Base64.encodeToString(stream.toByteArray(), 0)
                return encoded
            }
        }
    }

    override fun g() {
        when (kind) {
            12 -> {
                // this kind does not report diagnostics
            }
            else -> {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }
    }

    override fun construct(): Any {
        // Kinds 25 to 28 each give a specific map type. Every other kind yields a TreeSet, which
        // without a comparator needs mutually comparable elements.
        return when (kind) {
            25 -> ConcurrentHashMap<Any, Any>()
            26 -> TreeMap<Any, Any>()
            27 -> LinkedHashMap<Any, Any>()
            28 -> LinkedTreeMap<Any, Any>()
            else -> TreeSet<Any>()
        }
    }

    fun getSummary(preference: Preference): CharSequence? {
        // Kind 10 expects an EditTextPreference and every other kind a ListPreference. A
        // preference of the wrong type makes the cast throw.
        when (kind) {
            10 -> {
                val editTextPreference: Preference = preference as EditTextPreference
                return if (TextUtils.isEmpty(null)) editTextPreference.f.getString(2131558441) else null
            }
            else -> {
                val listPreference: Preference = preference as ListPreference
                return if (TextUtils.isEmpty(null)) listPreference.f.getString(2131558441) else null
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Both branches reply success(null), so every call on this channel is acknowledged with a
        // null result whatever its method name.
        when (kind) {
            3 -> {
                result.success(null)
                return
            }
            else -> {
                result.success(null)
                return
            }
        }
    }

    companion object {
        @JvmField
        var primaryInstance: SharedCallbacks? = null

        @JvmField
        var secondaryInstance: SharedCallbacks? = null

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null closeable is ignored and an IOException from close is swallowed, so this
            // never throws for those cases.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
        }

        @JvmStatic
        fun findLibraryEntry(context: Context, abis: Array<String>, libraryName: String, logger: EngineLog): ApkEntry? {
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                // up to five attempts to open the APK
                var attempt = 0
                // Opening is tried up to five times per APK. If all five fail, zipFile stays null
                // and that APK is skipped.
                while (attempt < 5) {
                    attempt++
                    try {
                        zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                        // retry
                    }
                }
                if (zipFile != null) {
                    var pass = 0
                    while (pass < 5) {
                        pass++
                        for (abi in abis) {
                            val separatorChar = File.separatorChar
                            // File.separatorChar is '/' on Android, matching zip entry paths such
                            // as lib/x86_64/libfoo.so.
                            val entryName = "lib" + separatorChar + abi + separatorChar + libraryName
                            EngineLog.log("Looking for %s in APK %s...", entryName, apkPath)
                            val entry = zipFile.getEntry(entryName)
                            if (entry != null) {
                                val apkEntry = ApkEntry(20, false)
                                apkEntry.zipFile = zipFile
                                apkEntry.zipEntry = entry
                                return apkEntry
                            }
                        }
                    }
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                        // ignored
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun findLibraryNames(context: Context, libraryName: String): Array<String> {
            val separatorChar = File.separatorChar
            // The pattern matches lib/<dir>/<libraryName> where dir contains no separator, and
            // captures dir. For example, "lib/x86_64/libfoo.so" with libraryName "libfoo.so" adds
            // "x86_64".
            val pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName)
            // The HashSet removes duplicate ABIs across APKs, so the returned array has no defined
            // order. An APK that fails to open is skipped.
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                val zipFile: ZipFile
                try {
                    zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    continue
                }
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                closeQuietly(zipFile)
            }
            return abis.toTypedArray()
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            // A null or empty split list returns only the base APK. With splits [s1, s2] the
            // result is [sourceDir, s1, s2], and every slot is filled before the cast.
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                // base APK first, then the split APKs
                val paths = arrayOfNulls<String>(splitSourceDirs.size + 1)
                paths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
                @Suppress("UNCHECKED_CAST")
                return paths as Array<String>
            }
            return arrayOf(applicationInfo.sourceDir)
        }
    }
}
