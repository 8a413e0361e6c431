/*
 * Declares an activity with an empty body, so it sets no content view.
 */
package king.lion.ddomm.map

import androidx.appcompat.app.AppCompatActivity

class Anketa : AppCompatActivity()
