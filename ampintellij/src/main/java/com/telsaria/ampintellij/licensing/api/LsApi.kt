/*
 * Builds request URLs on the subscription host for subscription checks, trial activation and trial
 * checks, each carrying the lid and the tool type, which defaults to STUDIO. Values are inserted
 * into the query as given, with no URL encoding.
 */
package com.telsaria.ampintellij.licensing.api

data class LsApi(private val subscriptionHost: String, private val toolType: String = "STUDIO") {

    fun getSubscriptionInfoUrl(sid: String, lid: String) = "$subscriptionHost/checkSid?lid=$lid&sid=$sid&tool_type=$toolType"

    fun getActivateTrialUrl(sid: String, lid: String) = "$subscriptionHost/trial/activate?lid=$lid&sid=$sid&tool_type=$toolType"

    fun getCheckTrialUrl(lid: String, email: String?, useEmail: Boolean?): String {

        val url = StringBuilder()

        url.append("$subscriptionHost/trial/check?lid=$lid&tool_type=$toolType")

        // A null, empty or whitespace-only email leaves out the email parameter; useEmail is added
        // only when it is not null.
        if (!email.isNullOrBlank()){
            url.append("&email=$email")
        }

        useEmail?.let { url.append("&useEmail=$it") }

        return url.toString()
    }

}
