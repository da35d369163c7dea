package com.pribenia.flix

object ResellerPairingAutoLogin {

    fun completeLoginAfterPairing(
        activity: LoginActivity,
        mac: String,
        manualCode: String,
        status: ResellerPairingManager.PairingStatus,
        onLoggedIn: () -> Unit,
        onFail: (String) -> Unit
    ): Boolean = false
}
