// Stand-in for the profile installer's diagnostics callback.
package Q

import java.io.Serializable

interface e_2 {
    fun d(code: Int, data: Serializable?)

    fun g()
}
