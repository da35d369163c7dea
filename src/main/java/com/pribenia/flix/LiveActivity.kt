/*
 * Loads categories and channels on background threads, then hands the results to the UI thread,
 * which replaces the lists there. tocar is the only path into playback: it marks the row, clears
 * the guide line, and points SharedPlayerManager's shared callbacks at this screen before play.
 * zapear and the key handler only work out an index and pass it to tocar. atual links the list
 * selection to zapping, and it goes back to -1 each time a channel list loads.
 */
package com.pribenia.flix

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import kotlin.concurrent.thread

/**
 * Live TV: the catalogue's live categories and channels; the chosen channel plays through SharedPlayerManager on
 * this screen with the guide's programme on air now. Previous/next channel: the two buttons, CHANNEL_DOWN/UP, or
 * DPAD down/up while the player has focus.
 */
class LiveActivity : LocalizedActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var listCanais: ListView
    private lateinit var txtCanal: TextView
    private lateinit var txtEpgAgora: TextView
    private var categorias: List<String> = emptyList()
    private var canais: List<LiveChannel> = emptyList()
    /**
     * Index in canais of the playing channel; -1 means none, and zapear then starts from one end.
     */
    private var atual = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        playerView = findViewById(R.id.playerView)
        listCanais = findViewById(R.id.listCanais)
        txtCanal = findViewById(R.id.txtCanal)
        txtEpgAgora = findViewById(R.id.txtEpgAgora)
        val listCategorias = findViewById<ListView>(R.id.listCategorias)
        listCategorias.setOnItemClickListener { _, _, pos, _ -> carregarCanais(if (pos == 0) null else categorias[pos - 1]) }
        listCanais.setOnItemClickListener { _, _, pos, _ -> tocar(pos) }
        findViewById<Button>(R.id.btnAnterior).setOnClickListener { zapear(-1) }
        findViewById<Button>(R.id.btnProximo).setOnClickListener { zapear(1) }
        thread(name = "live-categories", isDaemon = true) {
            val cats = runCatching { IPTVRepo(applicationContext).listLiveCategories() }.getOrDefault(emptyList())
            runOnUiThread {
                categorias = cats
                listCategorias.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf("Todos") + cats)
            }
        }
        // Runs alongside the category fetch, so every channel is listed before any category is
        // picked.
        carregarCanais(null)
    }

    /** null: all channels. */
    private fun carregarCanais(category: String?) {
        thread(name = "live-channels", isDaemon = true) {
            val list = runCatching { IPTVRepo(applicationContext).listLiveChannels(category) }.getOrDefault(emptyList())
            runOnUiThread {
                canais = list
                // The old index doesn't name a row of the new list, so zapping restarts from an
                // end.
                atual = -1
                listCanais.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, list.map { it.nome })
            }
        }
    }

    private fun tocar(pos: Int) {
        val canal = canais.getOrNull(pos) ?: return
        atual = pos
        listCanais.setItemChecked(pos, true)
        txtCanal.text = canal.nome
        txtEpgAgora.text = ""
        SharedPlayerManager.loadingView = findViewById(R.id.txtLoading)
        // The listener writes into this screen's view, so it is set again on each play.
        SharedPlayerManager.epgListener = { item -> txtEpgAgora.text = linhaAgora(item) }
        // Neighbours on both sides, wrapping at the ends: with 5 channels and pos 0 these are
        // indices 4 and 1; with one channel both are that channel.
        SharedPlayerManager.neighborUrls = listOf(-1, 1).mapNotNull { canais.getOrNull(Math.floorMod(pos + it, canais.size))?.url }
        SharedPlayerManager.play(this, playerView, canal.nome, canal.url, canal.epgChannelId)
    }

    /** Steps through the shown channels, round the ends; with none playing, "next" starts the first, "previous" the last. */
    private fun zapear(step: Int) {
        if (canais.isEmpty()) return
        // With 3 channels, atual 2 and step 1 gives floorMod(3, 3) = 0; atual 0 and step -1 gives
        // 2.
        tocar(if (atual < 0) (if (step > 0) 0 else canais.size - 1) else Math.floorMod(atual + step, canais.size))
    }

    private fun linhaAgora(item: SharedPlayerManager.EPGItem?): String {
        if (item == null) return "Sem programação"
        return "Agora: ${item.title} (${TimeFormatter.nowTime(item.startTime)}–${TimeFormatter.nowTime(item.endTime)})"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val onPlayer = playerView.hasFocus()
        when {
            // DPAD up/down change the channel only while the player has focus; otherwise they go
            // to the default handling.
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP || (onPlayer && keyCode == KeyEvent.KEYCODE_DPAD_UP) -> zapear(1)
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || (onPlayer && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) -> zapear(-1)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onDestroy() {
        // The shared player is an object that outlives this screen, so it must let go of this view
        // here.
        SharedPlayerManager.release(playerView)
        super.onDestroy()
    }
}
