// Stand-in for the IntelliJ Platform's SettingsSavingComponent: a service the IDE saves on exit.
package com.intellij.configurationStore

interface SettingsSavingComponent {
    suspend fun save()
}
