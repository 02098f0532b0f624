/*
 * Exercises PftService's per-place use counting, both through the application service and through
 * PftService's own static calls. Three counted uses spend a place, and the spent state survives
 * save() into a newly built service. runPremContext runs its action only while the place has uses
 * left. Inside a context, a place other than the context's own reads as available.
 */
package com.telsaria.ampintellij.licensing.sm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.telsaria.ampintellij.licensing.su.PremPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files

// The application's PftService is shared, so each test counts uses of places of its own.
class PftServiceTest {

    companion object {
        @JvmStatic
        @BeforeAll
        fun configFolder() {
            // The stub PathManager reads this property, so each run starts from an empty temporary
            // config folder.
            System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
        }
    }

    @Test
    fun threeCountedUsesSurviveASave() {
        val service = application.service<PftService>()
        repeat(3) {
            assertTrue(service.isAvailable(PremPlace.DTO))
            service.update(PremPlace.DTO)
        }
        assertFalse(service.isAvailable(PremPlace.DTO))
        // OTHER already reads as spent, although no test here counts a use of it.
        assertFalse(service.isAvailable(PremPlace.OTHER))

        runBlocking { service.save() }
        // A second instance, built directly rather than taken from the application, reads back
        // what save() wrote: DTO stays spent while CONNECT, never counted, is still free.
        val reopened = PftService(CoroutineScope(Dispatchers.Default))
        assertFalse(reopened.isAvailable(PremPlace.DTO))
        assertTrue(reopened.isAvailable(PremPlace.CONNECT))
    }

    @Test
    fun runPremContextRunsTheActionWhileUsesAreLeft() {
        var runs = 0
        repeat(4) {
            PftService.runPremContext(Project(), PremPlace.CRUD) {
                runs++
                PftService.update(PremPlace.CRUD)
            }
        }
        // The fourth call finds CRUD's three uses spent and skips the action, so the counter stops
        // at 3.
        assertEquals(3, runs)
    }

    @Test
    fun anotherPlaceInsideAContextIsAvailableAndNotCounted() {
        repeat(3) { PftService.update(PremPlace.DELEGATE) }
        var available = false
        PftService.runPremContext(Project(), PremPlace.CHANGE_LOG) {
            available = PftService.isAvailable(PremPlace.DELEGATE)
            PftService.update(PremPlace.CHANGE_LOG)
            PftService.update(PremPlace.CHANGE_LOG)
            PftService.update(PremPlace.CHANGE_LOG)
        }
        // Inside the CHANGE_LOG context, DELEGATE read as available even though its three uses
        // were already spent; once the context ends it reads as spent again.
        assertTrue(available)
        assertFalse(PftService.isAvailable(PremPlace.DELEGATE))
        assertFalse(PftService.isAvailable(PremPlace.CHANGE_LOG))
    }
}
