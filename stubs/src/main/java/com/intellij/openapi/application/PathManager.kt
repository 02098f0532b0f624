// Stand-in for the IntelliJ Platform's PathManager: the config folder comes from the system
// property idea.config.path, with a default under the user's home.
package com.intellij.openapi.application

import java.nio.file.Paths

object PathManager {
    @JvmStatic
    fun getConfigPath(): String = System.getProperty("idea.config.path")
        ?: Paths.get(System.getProperty("user.home"), ".ampintellij", "config").toString()
}
