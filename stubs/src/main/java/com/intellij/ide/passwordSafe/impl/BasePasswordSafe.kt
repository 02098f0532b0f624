// Stand-in for the IntelliJ Platform's password safe. It keeps the credentials in the plain
// properties file that the settings' keepassDb names, in place of the IDE's KeePass database:
// read on first use, written by save().
package com.intellij.ide.passwordSafe.impl

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.PasswordSafeSettings
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Properties

abstract class BasePasswordSafe(coroutineScope: CoroutineScope) {
    abstract val settings: PasswordSafeSettings

    private val file get() = Paths.get(settings.state.keepassDb!!)

    private val store by lazy {
        Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }
    }

    operator fun get(attributes: CredentialAttributes): Credentials? =
        store.getProperty(attributes.serviceName)?.split('\n', limit = 2)?.let { Credentials(it[0].ifEmpty { null }, it[1]) }

    operator fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        if (credentials == null) store.remove(attributes.serviceName)
        else store.setProperty(attributes.serviceName, "${credentials.userName.orEmpty()}\n${credentials.passwordAsString.orEmpty()}")
    }

    suspend fun save() {
        synchronized(store) {
            Files.createDirectories(file.parent)
            // Written beside the file and moved over it, so a save cut short leaves the old file.
            val temporary = file.resolveSibling("${file.fileName}.tmp")
            Files.newBufferedWriter(temporary).use { store.store(it, null) }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
