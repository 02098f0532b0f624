// Stand-in for the IntelliJ Platform's editor document.
package com.intellij.openapi.editor

interface Document
