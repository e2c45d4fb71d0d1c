/*
 * Keeps the running Application statically for code without an activity; getContext throws until
 * onCreate has run.
 */
package com.evrabex.fpsswitcher

import android.app.Application
import android.content.Context

class FSApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: FSApp

        @JvmStatic
        fun getContext(): Context = app
    }
}
