// Stand-in for gson's object constructor; m_2 is gson's own LinkedTreeMap.
package o0

interface n_2 {
    fun h(): Any
}

typealias m_2 = com.google.gson.internal.LinkedTreeMap<Any, Any>
