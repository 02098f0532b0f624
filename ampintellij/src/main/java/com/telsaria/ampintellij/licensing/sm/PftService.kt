/*
 * Counts uses of premium features, one counter per place, in a separate KeePass database under the
 * IDE config path. isAvailable reports whether a place is still under its limit, and update raises
 * its count and starts an asynchronous save. runPremContext records the place being run, so that
 * calls for other places made during it are treated as available and are not counted.
 */
package com.telsaria.ampintellij.licensing.sm

import com.telsaria.ampintellij.licensing.su.PremPlace
import com.telsaria.ampintellij.licensing.su.SubscriptionUtils
import com.intellij.configurationStore.SettingsSavingComponent
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.PasswordSafeOptions
import com.intellij.credentialStore.PasswordSafeSettings
import com.intellij.credentialStore.ProviderType
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.impl.BasePasswordSafe
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Counts uses of premium features in a separate KeePass credential store.
 */
@Service(Service.Level.APP)
class PftService(val coroutineScope: CoroutineScope) : SettingsSavingComponent {

    /**
     * A single shared slot, not kept per thread, holding the place whose action runPremContext is
     * running, or null when none is running.
     */
    private val currentPremPlace = AtomicReference<PremPlace?>(null)

    /**
     * The store's file name is built from a reversed byte array and placed under the IDE config
     * directory.
     */
    private val passwordSafe = object : BasePasswordSafe(coroutineScope) {

        override val settings: PasswordSafeSettings = PasswordSafeSettings().apply {
            val passwordSafeOpt = PasswordSafeOptions()
            passwordSafeOpt.provider = ProviderType.KEEPASS
            val path = Paths.get(PathManager.getConfigPath(), String(byteArrayOf(116, 97, 100, 46, 116, 102,
                80, 108, 112, 109, 97).also{it.reverse()}))
            passwordSafeOpt.keepassDb = path.toString()
            loadState(passwordSafeOpt)
        }
    }

    /**
     * Called by the platform when it saves settings; update also launches it after each count
     * change.
     */
    override suspend fun save() {
        passwordSafe.save()
    }

    /**
     * Returns the stored count, first storing "0" when the key has no entry. It returns null if
     * the stored text does not parse as an integer.
     */
    private fun getN(key: String): Int? {

        val credentialAttributes = createCredentialAttributes(key)

        val credentials = passwordSafe.get(credentialAttributes) ?: run {
            val newCredentials = Credentials(key, "0")
            passwordSafe[credentialAttributes] = newCredentials
            newCredentials
        }

        return credentials.passwordAsString?.toIntOrNull()
    }


    fun isAvailable(place: PremPlace): Boolean {

        val savedPremPlace = currentPremPlace.get()

        // A different place requested while another place's context is running is always allowed.
        if (savedPremPlace != null && place != savedPremPlace) {
            return true
        }

        return when (place) {
            PremPlace.DTO -> isAvailable("DtoGen")
            PremPlace.DELEGATE -> isAvailable("DelegateGen")
            PremPlace.CRUD -> isAvailable("RestGen")
            PremPlace.CHANGE_LOG -> isAvailable("ChangeLogGen")
            PremPlace.CONNECT -> isAvailable("ConnectGen")
            PremPlace.OTHER -> false
        }

    }

    /**
     * Counts 0, 1 and 2 are allowed; a count of 3 or more, or an unreadable count, is not.
     */
    private fun isAvailable(key: String): Boolean {
        val n = getN(key)
        return if (n != null) {
            n < 3
        }else {
            false
        }
    }

    fun update(place: PremPlace) {

        val savedPremPlace = currentPremPlace.get()

        // Uses made inside another place's context are not counted.
        if (savedPremPlace != null && place != savedPremPlace) {
            return
        }

        when (place) {
            PremPlace.DTO -> update("DtoGen")
            PremPlace.DELEGATE -> update("DelegateGen")
            PremPlace.CRUD -> update("RestGen")
            PremPlace.CHANGE_LOG -> update("ChangeLogGen")
            PremPlace.CONNECT -> update("ConnectGen")
            PremPlace.OTHER -> {}
        }
    }

    /**
     * Starting from 2, calls store 3, then 4. From 4 on, nothing changes. A missing or unreadable
     * value is left alone.
     */
    private fun update(key: String) {
        val n = getN(key) ?: return

        if (n > 3) {
            return
        }

        passwordSafe.set(createCredentialAttributes(key), Credentials(key, (n + 1).toString()))
        coroutineScope.launch { save() }
    }

    /**
     * The service name combines a fixed prefix, built from reversed bytes, with the key, so getN
     * and update reach the same entry for a given key.
     */
    private fun createCredentialAttributes(key: String) = CredentialAttributes(generateServiceName(String(
        byteArrayOf(115, 112, 75, 108, 112, 109, 65).also{it.reverse()}),
        key))

    /**
     * Without an active context, the action runs only when noNeedToShowDialog returns true. The
     * place is cleared in the finally block even if the action throws. Inside an active context,
     * the action runs directly and the recorded place stays unchanged.
     */
    fun runPremContext(project: Project, place: PremPlace, action: Runnable) {
        if (currentPremPlace.get() == null) {
            val needToOpenDialog = SubscriptionUtils.noNeedToShowDialog(project, place)
            if (needToOpenDialog) {
                try {
                    currentPremPlace.set(place)
                    action.run()
                } finally {
                    currentPremPlace.set(null)
                }
            }
        } else {
            action.run()
        }
    }

    companion object {

        /**
         * Resolves the application-level instance on every call, so the static helpers below all
         * share one counter store.
         */
        fun getInstance(): PftService {
            return application.service<PftService>()
        }

        fun isAvailable(place: PremPlace): Boolean {
            return getInstance().isAvailable(place)
        }

        fun update(place: PremPlace) {
            return getInstance().update(place)
        }

        fun runPremContext(project: Project, place: PremPlace, action: Runnable) {
            getInstance().runPremContext(project, place, action)
        }

        fun runPremContext(project: Project, place: PremPlace, action: () -> Unit) {
            getInstance().runPremContext(project, place, Runnable { action() })
        }

    }

}
