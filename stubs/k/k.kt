// Stand-in for appcompat's menu, sub-menu and menu presenter callback.
package k

open class j_2

class t_2 : j_2()

interface o_2 {
    fun a(menu: j_2?, allMenusAreClosing: Boolean)

    fun c(subMenu: t_2?): Boolean
}
