package com.telnovan.huangmei.ui.image

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import unnamed.BitmapHolder

/** Shows the bitmap in BitmapHolder full screen; a tap closes it. */
class DisplayBitmapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            setImageBitmap(BitmapHolder.bitmap)
            setOnClickListener { finish() }
        })
    }
}
