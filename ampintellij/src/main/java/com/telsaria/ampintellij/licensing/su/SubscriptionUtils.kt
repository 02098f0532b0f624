package com.telsaria.ampintellij.licensing.su

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.telsaria.ampintellij.licensing.sm.PftService

object SubscriptionUtils {

    /**
     * True while the place has free uses left. Otherwise tells the user that they are spent and
     * returns false. Counts no use itself: the action does, with PftService.update.
     */
    fun noNeedToShowDialog(project: Project, place: PremPlace): Boolean {
        if (PftService.isAvailable(place)) {
            return true
        }

        Messages.showInfoMessage(project, "The free uses of this feature are spent.", "Premium feature")
        return false
    }

}
