// Stand-ins for the IntelliJ Platform's PSI file and document manager. There are no editor
// documents here, so the manager never has one to commit.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

open class PsiFile : PsiElement()

class PsiDocumentManager private constructor() {
    fun getCachedDocument(file: PsiFile): Document? = null

    fun isUncommited(document: Document) = false

    fun commitDocument(document: Document) {}

    companion object {
        private val instance = PsiDocumentManager()

        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
