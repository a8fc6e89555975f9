package com.t788.firstheadandroid

import android.app.Application
import android.graphics.Bitmap

import e.c.g.b.a.c_2
import e.c.j.e.i

class X1APP : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process; RGB_565 stores 2 bytes per pixel, no alpha.
        val config = i.K(applicationContext).apply {
            K(true)
            J(Bitmap.Config.RGB_565)
        }.I()
        c_2.a(this, config)
    }
}
