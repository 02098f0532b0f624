package com.telsaria.ampintellij.yaml

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

fun String.unquote(): String =
        StringUtil.unquoteString(this)

/**
 * Matches direct children only, not deeper descendants; empty list when none.
 */
inline fun <reified T : PsiElement> PsiElement.childrenOfType() =
        PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)
