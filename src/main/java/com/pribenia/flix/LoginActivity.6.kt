package com.pribenia.flix

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.ranges.coerceAtLeast

class LoginActivity : LocalizedActivity() {
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout
    private lateinit var rootContent: android.view.View
    private lateinit var mainCardsRow: android.view.View
    private lateinit var leftPanel: android.view.View
    private lateinit var rightPanel: android.view.View
    private lateinit var txtLoginTitle: TextView
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    /**
     * Volatile so a value written on another thread is seen on the next read here on the UI
     * thread.
     */
    @Volatile private var testEnabledFromPanel: Boolean = false

    @Volatile private var qrcodeEnabledFromPanel: Boolean = false
    private lateinit var txtMac: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var imgQrFooter: ImageView
    private lateinit var textStatus: TextView
    @Volatile private var macHasCredentialsOnPanel: Boolean = false

    private fun aplicarVisibilidadePorModo() {
        manterMacSempreVisivel()
        val tipo = currentLoginType()
        // MAC continua sempre visível.
        aplicarLayoutQrDoPainel()
        // The login card stays visible in every mode. Only the QR block and the left panel are
        // toggled.
        rightPanel.visibility = View.VISIBLE

        // QR aparece somente se liberado pelo painel e se o painel lateral estiver em uso.
        val mostrarQrPainel = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
        // Atualiza referências ao bloco QR. Se o cache conseguir aplicar uma imagem customizada,
        // ela substitui a imagem padrão. Se falhar, mantém o drawable padrão.
        try {
            val qrBoxView = findViewById<View?>(R.id.qrSupportBox)
            qrBoxView?.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMacFooter2.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        imgQrFooter.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        if (mostrarQrPainel) {
            // The bundled QR is set first so it stays if loadQr throws. The catch sets it again in
            // case the load failed partway.
            try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            try {
                StartupImageCache.loadQr(imgQrFooter)
                imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            } catch (_: Exception) { 
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        }

        aplicarVisibilidadeBotaoTeste()
        atualizarVisibilidadeSuporteLogin()
        // This is repeated at the end of each branch so the wide layout is applied again after the
        // branch changes text and visibility.
        forceLoginFotoLayout()

        if (tipo == "mac") {
            txtLoginTitle.text = "Faça login na sua conta"

            atualizarVisibilidadeSuporteLogin()
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.visibility = View.VISIBLE
            btnLogin.text = "→   Entrar"
            aplicarVisibilidadeBotaoTeste()
            // The status hint only appears when neither a trial nor panel credentials are
            // available for this MAC.
            if (!testEnabledFromPanel && !macHasCredentialsOnPanel) textStatus.text = "Teste desativado. Aguarde liberação do painel ou entre com credenciais liberadas."
            forceLoginFotoLayout()
        } else {
            txtLoginTitle.text = "Faça login na sua conta"
            btnLogin.visibility = View.VISIBLE
            atualizarVisibilidadeSuporteLogin()
            atualizarModoLoginUi()
            aplicarVisibilidadeBotaoTeste()
            forceLoginFotoLayout()
        }
    }

    private fun shouldShowLoginLeftPanel(): Boolean {
        // Celular/tablet pequeno em paisagem não pode usar o painel lateral, senão corta o login.
        // Usa widthDp/heightDp reais da configuração. Em phone pequeno, usa layout empilhado.
        return try {
            val c = resources.configuration
            // screenWidthDp is 0 when the configuration leaves it undefined, so it falls back to
            // pixels / density. For example, 1920 px at density 2.0 gives 960 dp.
            val wDp = c.screenWidthDp.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val hDp = c.screenHeightDp.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val dm = resources.displayMetrics
            // This checks raw pixels, so a landscape screen can pass even when its dp size fails
            // below. For example, 1280x720 px at density 2 is 640x360 dp, but the side panel is
            // still shown.
            val realLandscape = dm.widthPixels >= 900 && dm.widthPixels > dm.heightPixels && dm.heightPixels >= 440
            // Without real landscape, the stacked layout is used if the screen is narrower than
            // 700 dp, shorter than 360 dp, or not wider than tall. Any exception also yields
            // false.
            if (!realLandscape && (wDp < 700 || hDp < 360 || wDp <= hDp)) return false
            true
        } catch (_: Exception) { false }
    }

    private fun isLoginPhoneUi(): Boolean {
        return try {
            if (isLoginWideLandscapeUi()) return false
            // TVs never count as phone UI, even when smallestScreenWidthDp is below 700.
            val c = resources.configuration
            (c.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION && c.smallestScreenWidthDp < 700
        } catch (_: Exception) {
            // The fallback compares pixels against 900 dp converted to pixels for this density.
            !isLoginWideLandscapeUi() && resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900)
        }
    }

    private fun isLoginWideLandscapeUi(): Boolean {
        return try {
            val dm = resources.displayMetrics
            // Raw pixels, not dp, so dense small phones in landscape also qualify.
            dm.widthPixels >= 900 && dm.widthPixels > dm.heightPixels
        } catch (_: Exception) { false }
    }

    private fun forceLoginFotoLayout() {
        try {
            // Outside wide landscape, the layout is left untouched.
            if (!isLoginWideLandscapeUi()) return
            val c = resources.configuration
            val wDp = c.screenWidthDp.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val hDp = c.screenHeightDp.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val showLeft = shouldShowLoginLeftPanel()
            val compactHeight = hDp < 620

            // Layout fixo:
            // [foto/suporte à esquerda] + [card de login à direita], alinhados ao centro.
            val compactWide = hDp < 620
            // Examples with the panel: wDp 1000 gives 34 dp start and 38 dp end padding; wDp 1280
            // gives 58 and 66. Without the panel, both are 14.
            val sidePadding = if (!showLeft) 14 else if (wDp < 1200) 34 else 58
            val sidePaddingEnd = sidePadding + if (!showLeft) 0 else if (wDp < 1200) 4 else 8
            val topPadding = if (compactWide) 8 else 18
            (rootContent as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpLogin(sidePadding), dpLogin(topPadding), dpLogin(sidePaddingEnd), dpLogin(topPadding))
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
            }
            (mainCardsRow as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
                layoutParams?.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    layoutParams = it
                }
            }
            leftPanel.visibility = if (showLeft) View.VISIBLE else View.GONE
            rightPanel.visibility = View.VISIBLE

            (leftPanel.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                // Com painel lateral, a foto ocupa a área da esquerda.
                lp.weight = if (showLeft) 1f else 0f
                // With weight 1 and width 0, the panel takes whatever space is left after the
                // fixed-width card.
                lp.width = if (showLeft) 0 else 1
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.marginStart = 0
                lp.marginEnd = 0
                leftPanel.layoutParams = lp
            }
            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                // Login à direita, colado ao painel da foto.
                // Telas menores diminuem a largura do card.
                val loginWidthDp = when {
                    // wDp 740 gives 712 dp. The card is never narrower than 300 dp, even if that
                    // overflows the screen.
                    wDp < 760 -> (wDp - 28).coerceAtLeast(300)
                    wDp < 1000 -> 380
                    wDp < 1200 -> 410
                    else -> 440
                }
                lp.width = dpLogin(loginWidthDp)
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.weight = 0f
                // The gap between the photo and the card appears only when the photo is shown.
                lp.marginStart = if (showLeft) dpLogin(if (wDp < 1200) 22 else 36) else 0
                lp.marginEnd = 0
                rightPanel.layoutParams = lp
            }

            try {
                (rightPanel as? android.view.ViewGroup)?.setPadding(
                    if (showLeft) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8),
                    if (showLeft) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8)
                )
            } catch (_: Exception) {}

            // The QR appears only beside the photo panel and when the panel enables it.
            val showQr = showLeft && qrcodeEnabledFromPanel
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try { txtMacFooter2.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try { imgQrFooter.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            if (showQr) {
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                } catch (_: Exception) { 
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            // Fonte fixa no modo foto.
            try {
                txtLoginTitle.text = "Faça login na sua conta"
                txtLoginTitle.gravity = Gravity.CENTER
                txtLoginTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
                // Em altura compacta, reduz a fonte.
                // Usa tamanhos fixos para não variar de aparelho para aparelho.
                txtLoginTitle.textSize = if (compactHeight) 19f else 24f
            } catch (_: Exception) {}
            try {
                findViewById<TextView?>(R.id.txtLoginSubtitle)?.apply {
                    text = "Entre com seu usuário e senha para continuar."
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textSize = if (compactHeight) 12f else 14f
                }
            } catch (_: Exception) {}
            try { btnLogin.text = "→   Entrar" } catch (_: Exception) {}
            try {
                btnTestarGratis.text = "Teste"
                try { aplicarVisibilidadeBotaoTeste() } catch (_: Exception) {}
            } catch (_: Exception) {}

            // Exibe MAC sempre; não exibe mensagem de status do MAC.
            try { txtMac.visibility = View.VISIBLE } catch (_: Exception) {}
            // In this layout the MAC is shown without its status line.
            try { txtMacStatus.visibility = View.GONE } catch (_: Exception) {}
            try {
                // Compact sizes are applied before requestLayout so the next pass measures them.
                applyWideLoginCompactControls(hDp, compactHeight)
                rootContent.requestLayout()
                mainCardsRow.requestLayout()
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }

}
