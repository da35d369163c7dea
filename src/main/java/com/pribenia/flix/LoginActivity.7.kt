package com.pribenia.flix

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class LoginActivity : LocalizedActivity() {

    private lateinit var btnLogin: Button

    private lateinit var btnTestarGratis: Button

    private lateinit var inputActivationCode: EditText

    private lateinit var inputPass: EditText

    private lateinit var inputUser: EditText

    private lateinit var loadingProgress: ProgressBar

    private lateinit var txtMac: TextView

    private lateinit var rightPanel: View

    private lateinit var txtLoginTitle: TextView

    lateinit var textStatus: TextView

    // Sizes are picked from three tiers: very short screens (< 540dp), compact height, and normal.
    private fun applyWideLoginCompactControls(heightDp: Int, compactHeight: Boolean) {

        // Any exception stops the remaining steps silently. Sizes already applied stay as they
        // are.
        try {

            // The very-short tier is checked before compactHeight in every choice below, so it
            // wins when both hold.
            val veryCompact = heightDp < 540

            fun resizeHeight(viewId: Int, normal: Int, medium: Int, small: Int) {

                findViewById<View?>(viewId)?.let { view ->

                    view.layoutParams?.let { lp ->

                        lp.height = dpLogin(
                            when {

                                veryCompact -> small

                                compactHeight -> medium

                                else -> normal

                            }

                        )

                        // Assigning layoutParams back is what makes the view lay out again.
                        // Changing the height field alone does not.
                        view.layoutParams = lp

                    }

                }

            }

            resizeHeight(R.id.inputUsuarioBox, 46, 41, 38)

            resizeHeight(R.id.inputSenhaBox, 46, 41, 38)

            resizeHeight(R.id.inputActivationCode, 46, 41, 38)

            resizeHeight(R.id.btnLogin, 48, 43, 40)

            resizeHeight(R.id.btnTestarGratis, 48, 43, 40)

            resizeHeight(R.id.btnLoginMac, 46, 41, 38)

            resizeHeight(R.id.txtMac, 38, 34, 32)

            inputUser.textSize = if (veryCompact) 12.5f else if (compactHeight) 13.5f else 14.5f

            // The textSize getter returns pixels, so the unit must be PX here. The plain setter
            // would read the value as sp and scale it a second time.
            inputPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputUser.textSize)

            btnLogin.textSize = if (veryCompact) 13.0f else if (compactHeight) 14.0f else 15.0f

            btnTestarGratis.textSize = if (veryCompact) 11.5f else if (compactHeight) 12.5f else 13.5f

            findViewById<Button?>(R.id.btnLoginMac)?.textSize = if (veryCompact) 12.0f else if (compactHeight) 13.0f else 14.5f

            txtMac.textSize = if (veryCompact) 11.5f else if (compactHeight) 12.5f else 13.5f

            textStatus.textSize = if (veryCompact) 9.5f else if (compactHeight) 10.5f else 11.5f

            txtLoginTitle.textSize = if (veryCompact) 17.5f else if (compactHeight) 19.0f else 22.0f

            inputActivationCode.textSize = if (veryCompact) 12.5f else if (compactHeight) 13.5f else 14.0f

            findViewById<TextView?>(R.id.txtLoginDivider)?.let { divider ->

                divider.textSize = if (veryCompact) 10.5f else if (compactHeight) 11.5f else 13.0f

                divider.layoutParams?.let { lp ->

                    (lp as? ViewGroup.MarginLayoutParams)?.let { margins ->

                        val horizontal = dpLogin(if (veryCompact) 13 else if (compactHeight) 17 else 22)

                        margins.marginStart = horizontal

                        margins.marginEnd = horizontal

                        divider.layoutParams = margins

                    }

                }

            }

            findViewById<TextView?>(R.id.txtLoginSubtitle)?.let { subtitle ->

                subtitle.textSize = if (veryCompact) 10.5f else if (compactHeight) 11.5f else 13.0f

                subtitle.layoutParams?.let { lp ->

                    (lp as? ViewGroup.MarginLayoutParams)?.let { margins ->

                        margins.topMargin = dpLogin(if (veryCompact) 5 else if (compactHeight) 7 else 10)

                        margins.bottomMargin = dpLogin(if (veryCompact) 9 else if (compactHeight) 12 else 16)

                        subtitle.layoutParams = margins

                    }

                }

            }

            applyWideLoginCompactMargins(R.id.inputUsuarioBox, bottom = if (veryCompact) 6 else if (compactHeight) 8 else 10)

            applyWideLoginCompactMargins(R.id.inputSenhaBox, bottom = if (veryCompact) 8 else if (compactHeight) 10 else 14)

            applyWideLoginCompactMargins(R.id.loginActionRow, bottom = if (veryCompact) 6 else if (compactHeight) 9 else 12)

            applyWideLoginCompactMargins(R.id.loginDividerRow, bottom = if (veryCompact) 7 else if (compactHeight) 10 else 14)

            applyWideLoginCompactMargins(R.id.btnLoginMac, bottom = if (veryCompact) 9 else if (compactHeight) 13 else 18)

            applyWideLoginCompactMargins(R.id.textStatus, top = if (veryCompact) 5 else if (compactHeight) 7 else 9)

        } catch (_: Exception) {

        }

    }

    /**
     * Only margins that are passed are changed; a null argument leaves that margin as it is. Views
     * whose params are not MarginLayoutParams are skipped.
     */
    private fun applyWideLoginCompactMargins(viewId: Int, top: Int? = null, bottom: Int? = null) {

        findViewById<View?>(viewId)?.let { view ->

            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->

                top?.let { margins.topMargin = dpLogin(it) }

                bottom?.let { margins.bottomMargin = dpLogin(it) }

                view.layoutParams = margins

            }

        }

    }

    /**
     * Logo width depends on the screen's shape. Height is always 0.36 of the width, clamped to
     * 52..108dp.
     */
    private fun ajustarLogoResponsiva(logo: ImageView) {

        try {

            val config = resources.configuration

            // screenWidthDp can be 0 when undefined. Then it is derived from pixels and density,
            // e.g. 1080px / 2.625 = 411dp.
            val screenWidthDp = config.screenWidthDp.takeIf { it > 0 }

                ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()

            val screenHeightDp = config.screenHeightDp.takeIf { it > 0 }

                ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()

            val isLandscape = screenWidthDp > screenHeightDp

            val logoWidthDp = when {

                // Example: a 400dp-wide screen gives 136dp, which is inside 108..145.
                screenWidthDp <= 420 -> (screenWidthDp * 0.34f).toInt().coerceIn(108, 145)

                // This covers short landscape screens. Example: 800dp wide gives 136dp.
                screenHeightDp <= 420 -> (screenWidthDp * 0.17f).toInt().coerceIn(120, 205)

                // Example: 1280dp wide gives 281dp, which is under the 290 cap.
                isLandscape -> (screenWidthDp * 0.22f).toInt().coerceIn(165, 290)

                else -> (screenWidthDp * 0.42f).toInt().coerceIn(130, 230)

            }

            // Example: a 136dp width gives 48dp, which is raised to the 52dp floor.
            val logoHeightDp = (logoWidthDp * 0.36f).toInt().coerceIn(52, 108)

            logo.adjustViewBounds = true

            logo.scaleType = ImageView.ScaleType.FIT_CENTER

            val lp = logo.layoutParams

            lp.width = dpLogin(logoWidthDp)

            lp.height = dpLogin(logoHeightDp)

            logo.layoutParams = lp

            logo.requestLayout()

        } catch (_: Exception) {

        }

    }

    /**
     * Non-phone screens at least 1100dp wide return at once and keep the layout unchanged.
     */
    private fun aplicarLoginResponsivo(root: View, rowView: View, logo: ImageView) {

        try {

            val isPhoneUi = isLoginPhoneUi()

            val screenRealWidth = resources.displayMetrics.widthPixels

            val screenHeight = resources.displayMetrics.heightPixels

            if (!isPhoneUi && screenRealWidth >= AppAccentManager.dp(this, 1100)) return

            val compact = screenRealWidth < AppAccentManager.dp(this, 720)

            val sidePadding = if (compact) AppAccentManager.dp(this, 14) else AppAccentManager.dp(this, 22)

            val verticalPadding = if (screenHeight < AppAccentManager.dp(this, 520)) AppAccentManager.dp(this, 8) else AppAccentManager.dp(this, 14)

            root.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding)

            ajustarLogoResponsiva(logo)

            val panelLp = rightPanel.layoutParams as? LinearLayout.LayoutParams

            if (panelLp != null) {

                val targetPanelWidth = if (screenRealWidth < AppAccentManager.dp(this, 720)) AppAccentManager.dp(this, 360) else AppAccentManager.dp(this, 420)

                // The 300dp floor holds even when the padded screen width is smaller. Example:
                // 320dp - 28 = 292, so the panel gets 300dp.
                val maxWidthBySafeArea = (screenRealWidth - (sidePadding * 2)).coerceAtLeast(AppAccentManager.dp(this, 300))

                panelLp.width = min(targetPanelWidth, maxWidthBySafeArea)

                panelLp.height = ViewGroup.LayoutParams.WRAP_CONTENT

                // A weight of 0 makes the fixed width apply instead of sharing the row's leftover
                // space.
                panelLp.weight = 0f

                panelLp.marginStart = 0

                panelLp.marginEnd = 0

                rightPanel.layoutParams = panelLp

            }

            (rowView as? LinearLayout)?.apply {

                gravity = Gravity.CENTER

                orientation = LinearLayout.HORIZONTAL

            }

            // The wide-landscape check comes first, so it overrides the short-height size.
            txtLoginTitle.textSize = when {

                isLoginWideLandscapeUi() -> 24f

                screenHeight < AppAccentManager.dp(this, 500) -> 18f

                else -> 20f

            }

            textStatus.textSize = if (screenHeight < AppAccentManager.dp(this, 500)) 10.5f else 11.5f

            btnLogin.textSize = when {

                isLoginWideLandscapeUi() -> 16f

                screenHeight < AppAccentManager.dp(this, 500) -> 12f

                else -> 13f

            }

            btnTestarGratis.textSize = when {

                isLoginWideLandscapeUi() -> 14f

                screenHeight < AppAccentManager.dp(this, 500) -> 12f

                else -> 13f

            }

            inputUser.textSize = when {

                isLoginWideLandscapeUi() -> 15f

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            inputPass.textSize = when {

                isLoginWideLandscapeUi() -> 15f

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            // The activation code field has no wide-landscape size, unlike the other inputs.
            inputActivationCode.textSize = when {

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            // This 560dp threshold differs from the 500dp one used for text. Screens from 500 to
            // 560dp get smaller heights but normal text.
            val extremeLowHeight = screenHeight < AppAccentManager.dp(this, 560)

            fun resizeHeight(viewId: Int, normal: Int, low: Int) {

                findViewById<View?>(viewId)?.let { view ->

                    view.layoutParams?.let { lp ->

                        lp.height = dpLogin(if (extremeLowHeight) low else normal)

                        view.layoutParams = lp

                    }

                }

            }

            resizeHeight(R.id.inputUsuarioBox, 48, 42)

            resizeHeight(R.id.inputSenhaBox, 48, 42)

            resizeHeight(R.id.btnLogin, 52, 46)

            resizeHeight(R.id.btnTestarGratis, 52, 46)

            resizeHeight(R.id.btnLoginMac, 50, 44)

            resizeHeight(R.id.txtMac, 42, 36)

            findViewById<View?>(R.id.loadingCard)?.let { card ->

                val lp = card.layoutParams

                if (lp != null) {

                    // If the width is undefined, 360dp is assumed. Examples: 360 - 32 = 328; 411 -
                    // 32 = 379, clamped to 340.
                    val loadingWidth = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 32

                    lp.width = AppAccentManager.dp(this, loadingWidth.coerceIn(280, 340))

                    card.layoutParams = lp

                }

                (card as? ViewGroup)?.setPadding(

                    AppAccentManager.dp(this, if (extremeLowHeight) 16 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 14 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 16 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 14 else 24)

                )

            }

            loadingProgress.layoutParams?.let { progressLp ->

                val progressWidth = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 100

                progressLp.width = AppAccentManager.dp(this, progressWidth.coerceIn(180, 220))

                loadingProgress.layoutParams = progressLp

            }

            root.requestLayout()

        } catch (_: Exception) {

        }

    }

}
