package com.pribenia.flix

import android.content.Context

class UserDB private constructor(context: Context) {

    /** The saved row (keys mac, dns, username, password, vencimento, nome_cliente, whatsapp). */
    fun get(): Map<String, String>? = null

    fun salvar(
        mac: String,
        dns: String,
        username: String,
        password: String,
        vencimento: String,
        nomeCliente: String,
        whatsapp: String
    ) {
    }

    fun limpar() {
    }

    companion object {
        @Volatile private var instance: UserDB? = null

        fun getInstance(context: Context): UserDB =
            instance ?: synchronized(this) {
                instance ?: UserDB(context.applicationContext).also { instance = it }
            }
    }
}
