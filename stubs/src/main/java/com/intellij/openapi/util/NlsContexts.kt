// Stand-in for the IntelliJ Platform's localisation context annotations.
package com.intellij.openapi.util

object NlsContexts {
    annotation class DialogTitle
}
