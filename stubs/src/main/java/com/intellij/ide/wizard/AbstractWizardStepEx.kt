// Stand-in for the IntelliJ Platform's wizard step base class: only the commit contract.
package com.intellij.ide.wizard

abstract class AbstractWizardStepEx(val title: String?) {
    enum class CommitType { Prev, Next, Finish }

    @Throws(CommitStepException::class)
    abstract fun commit(commitType: CommitType)
}

class CommitStepException(message: String?) : Exception(message)
