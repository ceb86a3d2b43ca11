// Stand-in for androidx.preference, which Google's repository serves and this machine can't reach.
package androidx.preference

import android.content.Context

open class Preference(@JvmField val f: Context)

class EditTextPreference(context: Context) : Preference(context)

class ListPreference(context: Context) : Preference(context)
