package com.torvibex.dsc.mytrack.font

import com.torvibex.dsc.mytrack.api2.AuthApi

/**
 * Supplies the auth API.
 */
object ManagerProvider : () -> AuthApi {
    /**
     * Each call returns whatever createAuthApi builds; nothing is cached here.
     */
    override fun invoke(): AuthApi = createAuthApi()
}
