// Stand-in for Glide, served only as Android archives: decodes a GIF resource into an ImageView.
package com.bumptech.glide

import android.app.Activity
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.widget.ImageView

class Glide private constructor(private val activity: Activity) {
    private var resId = 0

    fun asGif() = this
    fun load(resId: Int) = apply { this.resId = resId }

    fun into(view: ImageView) {
        val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(activity.resources, resId))
        view.setImageDrawable(drawable)
        (drawable as? Animatable)?.start()
    }

    companion object {
        fun with(activity: Activity) = Glide(activity)
    }
}
