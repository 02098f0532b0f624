package com.telsaria.ampintellij.example

import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.ide.wizard.CommitStepException
import com.intellij.openapi.project.Project
import com.telsaria.ampintellij.licensing.api.LsApi
import com.telsaria.ampintellij.licensing.sm.PftService
import com.telsaria.ampintellij.licensing.su.PremPlace
import com.telsaria.ampintellij.ui.wizard.AbstractWizardStepExKt
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil
import kotlinx.coroutines.runBlocking
import org.jetbrains.yaml.YAMLElementGenerator
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Does what the IDE and a plugin action do around these parts:
 *   prem PLACE                           runs a premium action at PLACE and counts its use
 *   urls HOST SID LID [EMAIL] [USE_EMAIL]  prints the subscription-server URLs
 *   wizard VALUE                         commits a wizard step holding VALUE
 *   yaml FILE PATH=VALUE...              sets each dotted key path in FILE (an empty VALUE deletes it)
 */
fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "prem" -> {
            val place = PremPlace.valueOf(args[1])
            PftService.runPremContext(Project(), place) {
                println("$place action ran")
                PftService.update(place)
            }
            // As the IDE does on exit, so that no launched save is lost.
            runBlocking { PftService.getInstance().save() }
        }
        "urls" -> {
            val api = LsApi(args[1])
            println(api.getSubscriptionInfoUrl(args[2], args[3]))
            println(api.getActivateTrialUrl(args[2], args[3]))
            println(api.getCheckTrialUrl(args[3], args.getOrNull(4), args.getOrNull(5)?.toBoolean()))
        }
        "wizard" -> {
            val value = args.getOrElse(1) { "" }
            val step = object : AbstractWizardStepExKt("Example") {
                override fun doCommit(commitType: CommitType) {
                    println("$commitType: $value")
                    if (value.isEmpty()) throw CommitStepException("The value is empty")
                }
            }
            try {
                step.commit(CommitType.Next)
                step.commit(CommitType.Finish)
            } catch (e: CommitStepException) {
                println(e.message)
            }
        }
        "yaml" -> with(StudioYamlPsiUtil) {
            val file = YAMLElementGenerator.getInstance(Project()).createDummyYamlWithText(Files.readString(Paths.get(args[1])))
            file.createOrUpdateRootMapping {
                for ((path, value) in args.drop(2).map { it.split('=', limit = 2) }) {
                    setOrDelete(path.split('.'), value.ifEmpty { null })
                }
            }
            print(file.text)
        }
        else -> println("usage: prem PLACE | urls HOST SID LID [EMAIL] [USE_EMAIL] | wizard VALUE | yaml FILE PATH=VALUE...")
    }
}
