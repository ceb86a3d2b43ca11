/*
 * Holds one shared instance and writes String.format messages to Android's verbose log under tag
 * EngineLog.
 */
package app.bridge

import android.util.Log

class EngineLog {
    companion object {
        private val shared = EngineLog()

        @JvmStatic
        fun instance(): EngineLog = shared

        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            Log.v("EngineLog", String.format(format, *args))
        }
    }
}
