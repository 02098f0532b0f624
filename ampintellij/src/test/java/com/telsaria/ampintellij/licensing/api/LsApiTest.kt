/*
 * Checks the URLs that LsApi builds on a local host. Each URL carries lid, sid where the method
 * takes one, and tool_type=STUDIO in a fixed order. The trial check adds email and useEmail only
 * when they are supplied.
 */
package com.telsaria.ampintellij.licensing.api

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LsApiTest {
    private val api = LsApi("http://localhost:8080")

    @Test
    fun subscriptionAndTrialUrls() {
        assertEquals("http://localhost:8080/checkSid?lid=l1&sid=s1&tool_type=STUDIO", api.getSubscriptionInfoUrl("s1", "l1"))
        assertEquals("http://localhost:8080/trial/activate?lid=l1&sid=s1&tool_type=STUDIO", api.getActivateTrialUrl("s1", "l1"))
        assertEquals("http://localhost:8080/trial/check?lid=l1&tool_type=STUDIO&email=a@b.c&useEmail=false",
            api.getCheckTrialUrl("l1", "a@b.c", false))
    }

    @Test
    fun trialCheckLeavesOutMissingParameters() {
        assertEquals("http://localhost:8080/trial/check?lid=l1&tool_type=STUDIO", api.getCheckTrialUrl("l1", null, null))
        // A blank email is dropped just as a null one is, while useEmail still appears whenever it
        // is not null.
        assertEquals("http://localhost:8080/trial/check?lid=l1&tool_type=STUDIO&useEmail=true", api.getCheckTrialUrl("l1", " ", true))
    }
}
