/*
 * Holds an inflated force_power view tree and looks up five of its child views once, when
 * constructed; requireViewById throws if an id is missing, so a mismatched layout fails at
 * construction rather than at first use.
 */
package king.lion.ddomm.map.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import king.lion.ddomm.map.R

// The view binding of layout force_power, as the build would generate it.
class ForcePowerBinding(val root: View) {
    val po4Priv: TextView = root.requireViewById(R.id.po4Priv)
    val po4Term: TextView = root.requireViewById(R.id.po4Term)
    val femk: Button = root.requireViewById(R.id.femk)
    val filka: ImageView = root.requireViewById(R.id.filka)
    val conster: VideoView = root.requireViewById(R.id.conster)

    companion object {
        // Inflated with a null parent, so the caller must attach root itself.
        fun inflate(inflater: LayoutInflater) = ForcePowerBinding(inflater.inflate(R.layout.force_power, null))
    }
}
