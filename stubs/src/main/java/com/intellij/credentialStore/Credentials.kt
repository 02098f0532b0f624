// Stand-in for the IntelliJ Platform's credential store types.
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String, val userName: String? = null)

class Credentials(val userName: String?, val passwordAsString: String?)

enum class ProviderType { KEEPASS }

class PasswordSafeOptions {
    var provider: ProviderType = ProviderType.KEEPASS
    var keepassDb: String? = null
}

class PasswordSafeSettings {
    var state = PasswordSafeOptions()
        private set

    fun loadState(state: PasswordSafeOptions) {
        this.state = state
    }
}

/**
 * This stub only joins the two parts with a space, while the platform's version puts its own
 * prefix before them and a dash between them.
 */
fun generateServiceName(subsystem: String, key: String) = "$subsystem $key"
