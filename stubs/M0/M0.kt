// Stand-in for shared_preferences' list reader.
package M0

import java.io.InputStream
import java.io.ObjectInputStream

class N_2(input: InputStream) : ObjectInputStream(input)
