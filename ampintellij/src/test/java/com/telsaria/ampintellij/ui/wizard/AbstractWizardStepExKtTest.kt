/*
 * Checks AbstractWizardStepExKt's commit contract. commit hands every CommitType to doCommit in
 * call order, and an exception from doCommit reaches the caller as the very same object.
 */
package com.telsaria.ampintellij.ui.wizard

import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.ide.wizard.CommitStepException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test

class AbstractWizardStepExKtTest {

    @Test
    fun everyCommitReachesDoCommit() {
        val committed = mutableListOf<CommitType>()
        val step = object : AbstractWizardStepExKt() {
            override fun doCommit(commitType: CommitType) {
                committed += commitType
            }
        }
        // Prev, Next and Finish are each committed once, in declaration order, so the recorded
        // list must equal values().
        CommitType.values().forEach { step.commit(it) }
        assertEquals(CommitType.values().toList(), committed)
    }

    @Test
    fun doCommitFailureReachesTheCaller() {
        val failure = CommitStepException("invalid")
        val step = object : AbstractWizardStepExKt("Title") {
            override fun doCommit(commitType: CommitType) = throw failure
        }
        // assertSame proves the exception is passed through unchanged, neither wrapped nor
        // replaced.
        assertSame(failure, assertThrows<CommitStepException> { step.commit(CommitType.Finish) })
    }
}
