// Stand-in for AppCompat, served only as Android archives: a plain Activity, with AppCompat's findViewById.
package androidx.appcompat.app

import android.app.Activity
import android.view.View

open class AppCompatActivity : Activity() {
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id) as T
}
