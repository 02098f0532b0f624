// Stand-in for the IntelliJ Platform's project: the code here only hands it on.
package com.intellij.openapi.project

class Project
