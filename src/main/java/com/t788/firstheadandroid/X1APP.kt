/*
 * Sets up the Fresco image library once per process, with downsampling on and RGB_565 bitmaps,
 * which use two bytes per pixel instead of four.
 */
package com.t788.firstheadandroid

import android.app.Application
import android.graphics.Bitmap

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig

class X1APP : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = ImagePipelineConfig.newBuilder(applicationContext).apply {
            setDownsampleEnabled(true)
            setBitmapsConfig(Bitmap.Config.RGB_565)
        }.build()
        Fresco.initialize(this, config)
    }
}
