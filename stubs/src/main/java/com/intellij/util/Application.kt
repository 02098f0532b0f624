// Stand-in for the IntelliJ Platform's application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application get() = Application.instance
