// Stand-ins for the IntelliJ Platform's PSI tree helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
    /** Direct children only. */
    @JvmStatic
    fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
        element?.children.orEmpty().filterIsInstance(aClass)

    /** The first descendant of the type, depth first. */
    @JvmStatic
    fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>): T? =
        element?.children?.firstNotNullOfOrNull { if (aClass.isInstance(it)) aClass.cast(it) else findChildOfType(it, aClass) }
}

object PsiUtilCore {
    @JvmStatic
    fun getElementType(element: PsiElement?) = element?.elementType
}
