/*
 * On application start, initialises VxEndpointRuntime and then attaches DevicePulseService.
 */
package com.pribenia.flix

import android.app.Application

class FlixApp : Application() {

    override fun onCreate() {
        super.onCreate()
        VxEndpointRuntime.init(this)
        DevicePulseService.attach(this)
    }
}
