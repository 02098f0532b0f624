/*
 * Adapts the platform wizard step so subclasses supply their commit logic through the protected
 * doCommit hook, while the public commit entry point stays final.
 */
package com.telsaria.ampintellij.ui.wizard;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.util.NlsContexts;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractWizardStepExKt extends AbstractWizardStepEx {

    public AbstractWizardStepExKt(@Nullable @NlsContexts.DialogTitle String title) {
        super(title);
    }

    public AbstractWizardStepExKt() {
        super(null);
    }

    /**
     * Being final, commit always delegates to doCommit, and any CommitStepException it throws
     * reaches the caller unchanged.
     */
    public final void commit(AbstractWizardStepEx.CommitType commitType) throws CommitStepException {
        doCommit(commitType);
    }

    protected abstract void doCommit(CommitType commitType) throws CommitStepException;
}
