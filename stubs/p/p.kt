// Stand-in for two classes SharedCallbacks() constructs; nothing more of them is known.
package p

class b_2

class e_2
