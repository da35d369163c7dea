package com.pribenia.flix

import android.os.Build
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

class LoginActivity : LocalizedActivity() {

    // Views do formulário
    private var inputPass: EditText? = null
    private lateinit var txtVersao: TextView

    private lateinit var rootContent: View
    private lateinit var leftPanel: View
    private lateinit var mainCardsRow: View
    private lateinit var rightPanel: View

    private fun ajustarLoginParaTelaPequena() {
        try {
            val dm = resources.displayMetrics
            val wDp =
                    if (resources.configuration.screenWidthDp > 0)
                            resources.configuration.screenWidthDp
                    else (dm.widthPixels / dm.density).toInt()
            val hDp =
                    if (resources.configuration.screenHeightDp > 0)
                            resources.configuration.screenHeightDp
                    else (dm.heightPixels / dm.density).toInt()
            val isTablet = isLoginWideLandscapeUi()
            // Compact layout applies when width is under 900 dp or height under 520 dp, unless the
            // next rule keeps the wide UI. For example, an 800x400 dp landscape screen is compact
            // but keeps the wide UI because 800 >= 700 and it is wider than tall.
            val likelyMobile = wDp < 900 || hDp < 520
            val keepLandscapeTabletUi = isTablet || (wDp > hDp && wDp >= 700)
            val group = (rootContent as? ViewGroup)

            if (likelyMobile && !keepLandscapeTabletUi) {
                leftPanel.visibility = View.GONE
                group?.setPadding(dpLogin(12), dpLogin(6), dpLogin(12), dpLogin(6))

                val lp = rightPanel.layoutParams
                lp?.let {
                    // Panel width is screen width minus 28 dp, clamped to 300..390 dp. For
                    // example, 360 dp gives 332 dp, and 600 dp gives 390 dp.
                    it.width = dpLogin((wDp - 28).coerceIn(300, 390))
                    rightPanel.layoutParams = it
                }

                findViewById<ImageView?>(R.id.logo)?.let { ajustarLogoResponsiva(it) }

                (rightPanel as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(8), dpLogin(12), dpLogin(8))
                txtVersao.visibility = View.GONE
                mainCardsRow.layoutParams?.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    mainCardsRow.layoutParams = it
                }
            } else {
                manterTelaCheiaCelular()
            }
        } catch (_: Exception) {}
    }

    private fun dpLogin(value: Int): Int {
        // Truncates toward zero. For example, 12 dp at density 2.625 gives 31 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Uses insetsController on API 30+ and the deprecated flags below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        } catch (_: Exception) {}
    }

    fun togglePasswordVisibility(view: View) {
        // Does nothing when the password field is not set.
        val inputPass = this.inputPass ?: return
        if (inputPass.transformationMethod is PasswordTransformationMethod) {
            inputPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            // Keeps the cursor at the end after the transformation changes.
            inputPass.setSelection(inputPass.text.length)
            findViewById<ImageView?>(R.id.imgPasswordEye)?.setImageResource(
                    R.drawable.ic_login_visibility_on
            )
        } else {
            inputPass.transformationMethod = PasswordTransformationMethod.getInstance()
            inputPass.setSelection(inputPass.text.length)
            findViewById<ImageView?>(R.id.imgPasswordEye)?.setImageResource(
                    R.drawable.ic_login_visibility_off
            )
        }
    }

    private data class DirectXtreamAccess(
            val dns: String,
            val username: String,
            val password: String,
            val dnsList: List<String>,
            val expirationText: String
    )
}
