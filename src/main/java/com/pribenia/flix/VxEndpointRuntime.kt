package com.pribenia.flix

import android.content.Context

object VxEndpointRuntime {

    val BASE: String = ""

    fun init(context: Context) {
    }

    object Api {
        val AUTH: String = ""
        val TESTE: String = ""
        val USERS_PANEL_API: String = ""
    }

    object Assets {
        val FUNDO: String = ""
    }
}
