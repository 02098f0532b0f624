// Stand-in for the IntelliJ Platform's message dialogs: prints title and message to the console.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

object Messages {
    @JvmStatic
    fun showInfoMessage(project: Project?, message: String, title: String) {
        println("$title: $message")
    }
}
