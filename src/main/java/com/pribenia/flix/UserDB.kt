/*
 * Keeps a single account row in SQLite. salvar writes all seven columns at once with id fixed to
 * 1, so the CHECK constraint and CONFLICT_REPLACE turn every save into an overwrite of the
 * previous row. get reads the row back as a map, with null columns as empty strings, or returns
 * null when no row exists. limpar deletes it. getInstance hands out one helper per application
 * context and builds a new one only when a different application context is passed.
 */
package com.pribenia.flix

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The logged-in user's one row: the device MAC, the IPTV account and what the panel says about it. */
class UserDB private constructor(private val app: Context) : SQLiteOpenHelper(app, "user.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE user (id INTEGER PRIMARY KEY CHECK (id = 1), mac TEXT, dns TEXT, username TEXT, " +
                "password TEXT, vencimento TEXT, nome_cliente TEXT, whatsapp TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The saved row (keys mac, dns, username, password, vencimento, nome_cliente, whatsapp). */
    fun get(): Map<String, String>? =
        readableDatabase.query(TABLE, COLUMNS, null, null, null, null, null).use { c ->
            if (!c.moveToFirst()) null else COLUMNS.associateWith { c.getString(c.getColumnIndexOrThrow(it)).orEmpty() }
        }

    fun salvar(
        mac: String,
        dns: String,
        username: String,
        password: String,
        vencimento: String,
        nomeCliente: String,
        whatsapp: String
    ) {
        val values = ContentValues().apply {
            put("id", 1)
            // Values are put in COLUMNS order, so the parameter order must match that array; for
            // example nomeCliente, the sixth argument, lands in nome_cliente.
            listOf(mac, dns, username, password, vencimento, nomeCliente, whatsapp)
                .forEachIndexed { i, value -> put(COLUMNS[i], value) }
        }
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun limpar() {
        writableDatabase.delete(TABLE, null, null)
    }

    companion object {
        private const val TABLE = "user"
        private val COLUMNS = arrayOf("mac", "dns", "username", "password", "vencimento", "nome_cliente", "whatsapp")

        @Volatile private var instance: UserDB? = null

        /** One helper per application. */
        fun getInstance(context: Context): UserDB {
            val app = context.applicationContext
            // Double-checked locking: the volatile read skips the lock when the cached helper
            // already wraps this application context.
            return instance?.takeIf { it.app === app } ?: synchronized(this) {
                instance?.takeIf { it.app === app } ?: UserDB(app).also { instance = it }
            }
        }
    }
}
