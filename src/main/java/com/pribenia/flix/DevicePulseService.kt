/*
 * Runs a repeating background check that posts device and session details to a panel endpoint,
 * then acts on the JSON reply by logging out, blocking, forcing reactivation, or updating stored
 * expiration, access rules and branding. attach must run first: it stores the application context,
 * installs the lifecycle tracker and, after 2.5 s, starts a fixed-delay task on one daemon thread
 * that calls tick. The tracker keeps a visible-activity count and the current activity; when the
 * count reaches zero the task is cancelled, and the next activity to start restarts it through
 * requestImmediateCheck. tick reads local credentials, builds a form body, sends it synchronously
 * and walks the reply through expiration, removal, block, rules, server-list and credential
 * checks, returning at the first forced logout, block or reactivation. The scheduler thread and
 * the main thread share state through volatile fields and atomics.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object DevicePulseService {

    /**
     * Gap between the end of one tick and the start of the next, because the task uses
     * scheduleWithFixedDelay, so a slow request pushes the following tick later.
     */
    private const val POLL_INTERVAL_MS = 4_000L
    private const val DEVICE_TYPE = ""

    /**
     * Makes attach do its setup only once per process.
     */
    @Volatile private var attached = false
    /**
     * Handle of the repeating task; ensureRunning treats null or cancelled as not running, and
     * stop clears it.
     */
    private var future: ScheduledFuture<*>? = null

    private val http: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetHttp.client }
    /**
     * A single worker thread means periodic ticks and immediate ticks never overlap; they queue
     * and run one after another.
     */
    private val scheduler: ScheduledExecutorService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "flix-device-pulse").apply {
                // A daemon thread does not keep the process alive, and the lowest priority keeps
                // polling behind foreground work.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    }
    private val main: Handler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }

    /**
     * Number of started activities minus stopped ones, floored at zero by onActivityStopped.
     */
    @Volatile private var visibleCount = 0
    @Volatile private var currentActivity: Activity? = null
    @Volatile private var appContext: Context? = null
    /**
     * Last rules_updated_at value seen; zero means none has been recorded yet, so the first reply
     * only stores it.
     */
    @Volatile private var lastRulesTs: Long = 0L
    /**
     * elapsedRealtime of the last immediate check that was queued, used for the 700 ms throttle.
     */
    private val lastImmediateRequestAt = AtomicLong(0L)
    /**
     * Consecutive ticks on a panel screen without a complete local session; the third one forces a
     * logout.
     */
    private val missingLocalSessionCount = AtomicInteger(0)

    fun attach(application: Application) {
        if (attached) return
        attached = true
        appContext = application.applicationContext
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // The first periodic tick therefore runs about 2.8 s after attach: 2.5 s here plus the 300
        // ms initial delay.
        main.postDelayed({ ensureRunning() }, 2_500L)
    }

    /**
     * Schedules a new repeating task only when there is none or the previous one was cancelled, so
     * repeated calls never stack tasks.
     */
    private fun ensureRunning() {
        val f = future
        if (f != null && !f.isCancelled) return
        // tick is wrapped in runCatching because a scheduled task that throws would have all its
        // later runs suppressed by the executor.
        future = scheduler.scheduleWithFixedDelay(
            { runCatching { tick() } },
            300,
            POLL_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Records the given activity, makes sure polling is running, and queues one extra tick unless
     * another was queued within the last 700 ms.
     */
    fun requestImmediateCheck(activity: Activity? = null) {
        if (activity != null) {
            currentActivity = activity
        }
        ensureRunning()

        val now = SystemClock.elapsedRealtime()
        val last = lastImmediateRequestAt.get()
        // Example: with last = 10_000 a call at 10_500 returns here (500 < 700), while a call at
        // 10_800 goes on.
        if (now - last < 700L) return
        // When two threads pass the time check together, only the one whose compare-and-set
        // succeeds queues a tick.
        if (!lastImmediateRequestAt.compareAndSet(last, now)) return

        // Any exception from execute, such as a rejection, is swallowed so callers on the main
        // thread are unaffected.
        runCatching {
            scheduler.execute { runCatching { tick() } }
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish; only future runs are dropped.
     */
    private fun stop() {
        future?.cancel(false)
        future = null
    }

    /**
     * One check: collects identity and session data, posts it, and applies the reply; each early
     * return skips the rest of this round until the next scheduled tick.
     */
    private fun tick() {
        // Nothing happens before attach has stored the context.
        val ctx = appContext ?: return
        val savedCredentialsValid = runCatching {
            AuthSessionManager.hasValidSavedCredentials(ctx)
        }.getOrDefault(false)
        // The stored user record is only repaired from saved credentials when those are reported
        // valid; a failing repair is ignored.
        if (savedCredentialsValid) {
            runCatching { SessionPersistenceGuard.repairUserDbFromPrefs(ctx) }
        }

        // The record is read after any repair, and a read failure counts as no record.
        val creds = try {
            UserDB.getInstance(ctx).get()
        } catch (_: Exception) {
            null
        }

        val macFromDb = creds?.get("mac").orEmpty().trim()
        // The stored mac wins; otherwise one is derived from the device, and a blank result skips
        // the whole tick.
        val mac = macFromDb.ifBlank { runCatching { DeviceIdentity.normalizedMac(ctx) }.getOrDefault("") }
        if (mac.isBlank()) return

        val hasCreds = creds != null &&
            creds["dns"].orEmpty().trim().isNotBlank() &&
            creds["username"].orEmpty().trim().isNotBlank() &&
            creds["password"].orEmpty().trim().isNotBlank()

        val localCreds = runCatching { AuthSessionManager.getSavedCredentials(ctx) }.getOrNull()
        val localSessionComplete = localCreds?.isComplete() == true

        val activity = currentActivity
        val isOnPanelScreen =
            activity is VxCorePanelActivity ||
            activity is VxLauncherBridgeActivity

        // Example: on a panel screen with no complete local session and outside the login grace,
        // ticks 1 and 2 return here and tick 3 forces a logout; a complete session or leaving
        // those screens resets the count.
        if (localSessionComplete) {
            missingLocalSessionCount.set(0)
        } else if (isOnPanelScreen) {
            // During the login grace the tick returns without adding to the miss count.
            if (PanelSessionState.isInLoginGrace(ctx)) return

            val misses = missingLocalSessionCount.incrementAndGet()
            if (misses < 3) return

            MacPanelSync.forcarLogout(
                ctx = ctx,
                mensagem = "Acesso não configurado. Faça login novamente."
            )
            return
        } else {
            missingLocalSessionCount.set(0)
        }
        // Snapshot taken before the request so the reply can later be checked against the session
        // it was sent for.
        val deviceSnap = PanelSessionState.snapshot(ctx)

        // Gathers the values sent below into one array; any exception inside yields null and ends
        // the tick.
        val collectedIdentity = runCatching {
            try {
                // Failures of the message check are swallowed so they cannot stop identity
                // collection.
                currentActivity?.let { RemoteMessageManager.checkAndShow(it) }
            } catch (_: Throwable) {}

            val androidId = runCatching {
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.ANDROID_ID
                ).orEmpty()
            }.getOrDefault("")
            val appVersion = runCatching {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
            }.getOrDefault("")

            val activeServer = runCatching {
                MultiServerManager.getActive(ctx)
            }.getOrNull()
            val activeServerKey = activeServer?.key.orEmpty()
            val activeServerNamespace = activeServer?.let { MultiServerManager.namespaceFor(it) }.orEmpty()

            arrayOf(
                ctx,
                deviceSnap,
                androidId,
                appVersion,
                activeServerKey,
                activeServerNamespace
            )
        }.getOrNull()
        if (collectedIdentity == null) return

        // Example: manufacturer "Acme" and model "X1" give "Acme X1"; blank parts are dropped, so
        // only one word is sent if the other is blank.
        val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")

        // The casts below read the array by position: 2 is the Android id, 3 the app version, 4
        // the server key and 5 the namespace, so reordering the array breaks them.
        val formBody = FormBody.Builder()
            .add("api_action", "device_pulse")
            .add("mac", mac)
            .add("device_type", DEVICE_TYPE)
            .add("session_check", "1")
            .add("session_token", deviceSnap.token)
            .add("active_server_key", collectedIdentity[4] as String)
            .add("active_server_namespace", collectedIdentity[5] as String)
            .add("nome_cliente", creds?.get("nome_cliente").orEmpty())
            .add("whatsapp", creds?.get("whatsapp").orEmpty())
            .add("device_name", deviceName)
            .add("device_brand", Build.BRAND.orEmpty())
            .add("device_model", Build.MODEL.orEmpty())
            .add("android_version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            .add("app_version", collectedIdentity[3] as String)
            .add("android_id", collectedIdentity[2] as String)
            .build()

        // The call blocks the scheduler thread; a network exception leaves tick and is caught by
        // the runCatching around each tick call, while use closes the response on every path.
        http.newCall(
            Request.Builder()
                .url(VxEndpointRuntime.Api.USERS_PANEL_API)
                .post(formBody)
                .build()
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Because use is inline, this return leaves tick, and the response is still closed.
            if (text.isBlank()) return

            val obj = runCatching {
                JSONObject(text.trim().removePrefix(""))
            }.getOrElse {
                // Fall back to the outermost {...} block when the body carries extra text
                val start = text.indexOf('{')
                // Example: for the body "ok {\"a\":1} end" the substring from the first '{' to the
                // last '}' is parsed instead.
                val end = text.lastIndexOf('}')
                // No braces, or a closing brace before the opening one, means the reply is
                // dropped.
                if (start < 0 || end <= start) return
                runCatching { JSONObject(text.substring(start, end + 1)) }.getOrElse { return }
            }

            // Ignore responses for a session that has since been replaced
            if (!PanelSessionState.isCurrent(ctx, deviceSnap)) return

            // Branding is applied before any session checks, so it still updates when this reply
            // later forces a logout.
            runCatching { handleGlobalBrandingPayload(ctx, obj) }

            val status = obj.optString("status", "").trim().lowercase(Locale.US)
            if (status == "") {
                PanelSessionState.updateToken(ctx, obj.optString("session_token", ""))
            }

            val backendLogout = obj.optBoolean("logout", false)
            val backendForceLogin = obj.optBoolean("force_login", false)
            val macPending = obj.optBoolean("mac_pending", false)
            val backendMacHasCredentials = obj.optBoolean(
                "mac_has_credentials",
                status == ""
            )
            // Kept as null when the key is absent, so a missing field never counts as an
            // unregistered mac.
            val backendMacRegistered = if (obj.has("mac_registered")) {
                obj.optBoolean("mac_registered")
            } else {
                null
            }
            val backendBlockReason = obj.optString("block_reason", "").trim().lowercase(Locale.US)
            val backendVencimento = obj.optString("vencimento", "").trim()
            // Any of the three signals counts as expired; an expired reply skips the whole block
            // below and goes to the forced logout at the end.
            val backendCredentialsExpired =
                status == "expired" ||
                    backendBlockReason == "expired" ||
                    MacPanelSync.isExpirationExpired(backendVencimento)

            if (!backendCredentialsExpired) {
                val reason = obj.optString("reason", "").trim()
                // Default reason when the panel sends none: logout gives user_deleted, mac_pending
                // or a waiting status gives session_pending, anything else gives
                // panel_reactivation.
                val finalReason = reason.ifBlank {
                    if (backendLogout) "user_deleted"
                    else if (macPending || status == "waiting") "session_pending"
                    else "panel_reactivation"
                }
                // A removal is hard when the reason, lowercased, is in this set, or when the panel
                // states the mac is unregistered and has no credentials.
                val hardRemoval = setOf(
                    "user_deleted",
                    "credentials_removed",
                    "mac_not_registered",
                    "device_removed",
                    "account_removed"
                ).contains(finalReason.lowercase(Locale.US)) ||
                    (backendMacRegistered == false && !backendMacHasCredentials)

                // Only a device with a complete local session is pushed into reactivation; others
                // fall through to the checks below.
                if (localSessionComplete && (backendLogout || backendForceLogin || hardRemoval)) {
                    // optString with a null fallback returns null for a missing key, which orEmpty
                    // turns into the reason-based default text.
                    val message = obj.optString("message", null).orEmpty().ifBlank {
                        when (finalReason) {
                            "user_deleted", "mac_not_registered" -> "Registro removido do painel. Aguarde uma nova ativação."
                            else -> "DNS, usuário ou senha removidos. Aguarde uma nova ativação."
                        }
                    }
                    MacPanelSync.forceReactivation(
                        ctx = ctx,
                        mensagem = message,
                        reason = finalReason,
                        clearCredentials = true
                    )
                    return
                }
                if (status != "") return

                val blocked = obj.optBoolean("blocked", false)
                // tv_blocked and inactive use a fixed message, while any other blocked reply shows
                // the panel's block_message or a maintenance text.
                if (blocked && (backendBlockReason == "tv_blocked" || backendBlockReason == "inactive")) {
                    MacPanelSync.forcarBloqueio(
                        ctx = ctx,
                        mensagem = "Acesso bloqueado pelo painel.",
                        status = obj
                    )
                    return
                }
                if (blocked) {
                    val msgBlock = obj.optString("block_message").ifBlank { "Aplicativo em manutenção." }
                    MacPanelSync.forcarBloqueio(ctx, msgBlock, status = obj)
                    return
                }

                // Access rules changed on the panel since the last pulse
                val remoteTs = obj.optLong("rules_updated_at", 0L)
                // Example: with lastRulesTs 0 a reply of 100 is only recorded; a later 150 clears
                // and reloads the access cache and refreshes the screen; a repeated 150 does
                // nothing.
                if (remoteTs > lastRulesTs && lastRulesTs > 0L) {
                    runCatching { ContentAccessManager.invalidateCache() }
                    runCatching { ContentAccessManager.ensureLoaded(ctx) }
                    postAccessRefresh()
                }
                if (remoteTs > 0L) lastRulesTs = remoteTs

                // Reads the record again if it was unavailable at the start of the tick.
                val processedCreds = creds ?: runCatching { UserDB.getInstance(ctx).get() }.getOrNull()

                if (processedCreds != null) {
                    val newVenc = obj.optString("vencimento", "").trim()
                    // The stored record is rewritten only when the panel sends a non-blank
                    // expiration different from the stored one, and the panel screen then
                    // refreshes its expiration display on the UI thread.
                    if (newVenc.isNotBlank() && newVenc != processedCreds["vencimento"].orEmpty().trim()) {
                        runCatching {
                            UserDB.getInstance(ctx).salvar(
                                mac,
                                processedCreds["dns"].orEmpty(),
                                processedCreds["username"].orEmpty(),
                                processedCreds["password"].orEmpty(),
                                newVenc,
                                processedCreds["nome_cliente"].orEmpty(),
                                processedCreds["whatsapp"].orEmpty()
                            )
                            AuthSessionManager.updateExpiration(ctx, newVenc)
                            (currentActivity as? VxCorePanelActivity)?.runOnUiThread {
                                (currentActivity as? VxCorePanelActivity)?.refreshAccountExpirationFromPanel()
                            }
                        }
                    }

                    // The list counts as complete when server_count is absent (it then defaults to
                    // the parsed size), zero or negative, or not above the parsed size; example:
                    // server_count 3 with 2 parsed is incomplete, and neither branch below runs.
                    val servidores = runCatching { MultiServerManager.parseFromResponse(obj) }.getOrDefault(emptyList())
                    val declaredServerCount = obj.optInt("server_count", servidores.size)
                    val responseContainsServerList = servidores.isNotEmpty() && (
                        declaredServerCount <= 0 || servidores.size >= declaredServerCount
                    )
                    // While a server switch is settling, a missing active server or changed
                    // credentials does not force reactivation.
                    val activeServerDuringGlobalSwitch =
                        MultiServerManager.isServerSwitchSettling(ctx)

                    if (responseContainsServerList) {
                        val activeServerStillAvailable = MultiServerManager.syncAvailableFromPanel(ctx, servidores)

                        if (localSessionComplete && !activeServerStillAvailable && !activeServerDuringGlobalSwitch) {
                            MacPanelSync.forceReactivation(
                                ctx = ctx,
                                mensagem = "O servidor ativo foi removido ou teve as credenciais alteradas no painel.",
                                reason = "active_server_removed",
                                clearCredentials = true
                            )
                            return
                        }
                    } else if (servidores.isEmpty()) {
                        // With no server list, the panel's credential signature is compared
                        // case-insensitively with the local one, but only when both are non-blank.
                        val panelCredsSignature = obj.optString("credentials_signature", "").trim()
                        val localCredsSignature = MultiServerManager.credentialsSignature(ctx)
                        if (
                            localSessionComplete &&
                            !activeServerDuringGlobalSwitch &&
                            panelCredsSignature.isNotBlank() &&
                            localCredsSignature.isNotBlank() &&
                            !panelCredsSignature.equals(localCredsSignature, ignoreCase = true)
                        ) {
                            MacPanelSync.forceReactivation(
                                ctx = ctx,
                                mensagem = "DNS, usuário ou senha foram alterados no painel. Entrando novamente com os dados atualizados.",
                                reason = "credentials_changed",
                                clearCredentials = true
                            )
                            return
                        }

                        val panelDns = obj.optString("dns", "").trim().trimEnd(*charArrayOf())
                        val panelUser = obj.optString("username", "").trim()
                        val panelPass = obj.optString("password", "")
                        val localDns = processedCreds["dns"].orEmpty().trim().trimEnd(*charArrayOf())
                        val localUser = processedCreds["username"].orEmpty().trim()
                        val localPass = processedCreds["password"].orEmpty()
                        // The DNS compares case-insensitively while user and password must match
                        // exactly, and passwords are not trimmed on either side.
                        val credentialsChanged =
                            !localDns.equals(panelDns, ignoreCase = true) ||
                                localUser != panelUser ||
                                localPass != panelPass

                        // Field-by-field comparison is used only when the panel sent no signature
                        // but did send all three fields.
                        if (
                            localSessionComplete &&
                            !activeServerDuringGlobalSwitch &&
                            panelCredsSignature.isBlank() &&
                            panelDns.isNotBlank() &&
                            panelUser.isNotBlank() &&
                            panelPass.isNotBlank() &&
                            credentialsChanged
                        ) {
                            MacPanelSync.forceReactivation(
                                ctx = ctx,
                                mensagem = "DNS, usuário ou senha foram alterados no painel. Entrando novamente com os dados atualizados.",
                                reason = "credentials_changed",
                                clearCredentials = true
                            )
                            return
                        }
                    }
                }
                // Ends the non-expired path; the code below runs only for expired credentials.
                return
            }

            // Stores the expiration from the expired reply before logging out, so the local record
            // matches the panel.
            val processedCreds = creds ?: runCatching { UserDB.getInstance(ctx).get() }.getOrNull()
            applyIncomingExpirationIfPresent(ctx, processedCreds, mac, backendVencimento)

            val backendErrorMessage = obj.optString("message", null).orEmpty().ifBlank {
                "Sua conta está vencida. Faça login após a renovação."
            }
            // Expired credentials always end in a logout flagged as definitivo, with the panel's
            // message or a default renewal text.
            MacPanelSync.forcarLogout(
                ctx = ctx,
                mensagem = backendErrorMessage,
                definitivo = true
            )
        }
    }

    /**
     * Rewrites the stored user record with a new expiration while keeping its other fields; skips
     * a null record, a blank value, or one equal to the stored value after trimming.
     */
    private fun applyIncomingExpirationIfPresent(
        ctx: Context,
        creds: Map<String, String>?,
        mac: String,
        incomingVencimento: String
    ) {
        val value = incomingVencimento.trim()
        if (creds == null || value.isBlank()) return
        if (value == creds["vencimento"].orEmpty().trim()) return
        runCatching {
            UserDB.getInstance(ctx).salvar(
                mac,
                creds["dns"].orEmpty(),
                creds["username"].orEmpty(),
                creds["password"].orEmpty(),
                value,
                creds["nome_cliente"].orEmpty(),
                creds["whatsapp"].orEmpty()
            )
            AuthSessionManager.updateExpiration(ctx, value)
        }
    }

    private fun handleGlobalBrandingPayload(ctx: Context, obj: JSONObject) {
        val touchedBranding =
            obj.has("logo_url") ||
                obj.has("revenda_logo_url") ||
                obj.has("branding_revision") ||
                obj.has("logo_version")
        // Branding is only touched when the reply carries at least one of these four keys.
        if (!touchedBranding) return

        // Example: with revendedor_id absent and owner_id 7 the tenant is 7; a negative id becomes
        // 0.
        val tenantId = obj.optInt("revendedor_id", obj.optInt("owner_id", 0)).coerceAtLeast(0)
        // A blank logo_url falls back to revenda_logo_url, which may itself be empty.
        val headerLogo = obj.optString("logo_url").takeIf { it.isNotBlank() }
            ?: obj.optString("revenda_logo_url")
        // logo_updated_at is only used when logo_version is absent; negative values become 0.
        val version = obj.optLong("logo_version", obj.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
        val revision = obj.optString("branding_revision")

        PanelBrandingManager.updateRemoteBranding(
            ctx,
            tenantId,
            headerLogo,
            version,
            revision
        )
    }

    /**
     * Posts the refresh twice, now and 1.5 s later, reading currentActivity each time so an
     * activity that starts in between is also refreshed.
     */
    private fun postAccessRefresh() {
        main.post { notifyAccessChanged(currentActivity) }
        main.postDelayed({ notifyAccessChanged(currentActivity) }, 1_500L)
    }

    /**
     * Calls the launcher screen's own refresh directly, then any public no-argument
     * onAccessRulesChanged found by reflection; a missing method throws inside runCatching and is
     * ignored.
     */
    private fun notifyAccessChanged(activity: Activity?) {
        runCatching {
            (activity as? VxLauncherBridgeActivity)?.applyAccessVisibility()
        }
        runCatching {
            val method = activity?.javaClass?.getMethod("onAccessRulesChanged")
            method?.invoke(activity)
        }
    }

    /**
     * Lifecycle callbacks run on the main thread and drive polling: the pulse stops when no
     * activity is visible and resumes with an immediate check when one starts again.
     */
    private class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

        /** Set when the last visible activity stopped the pulse; the next one to start restarts it. */
        private var stoppedWhileHidden = false

        override fun onActivityStarted(activity: Activity) {
            // Each start counts as visible, and the started activity becomes the target for UI
            // refreshes and the panel-screen check.
            visibleCount++
            currentActivity = activity
            if (stoppedWhileHidden) {
                stoppedWhileHidden = false
                requestImmediateCheck(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Floored at zero so an unmatched stop cannot drive the count negative.
            visibleCount = (visibleCount - 1).coerceAtLeast(0)
            if (visibleCount == 0) {
                // Stopping here pauses polling while no activity is visible, for example when the
                // app is in the background.
                stop()
                stoppedWhileHidden = true
            }
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        /**
         * Clears the reference only when it still points at this activity, so a newer current
         * activity is kept.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity === activity) currentActivity = null
        }
    }
}
