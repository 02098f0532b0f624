// Stand-in for the IntelliJ Platform's application: it creates each service class once, handing a
// CoroutineScope of its own to a constructor that takes one.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

class Application {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
        val constructor = it.constructors.single()
        constructor.newInstance(*constructor.parameterTypes.map { CoroutineScope(SupervisorJob() + Dispatchers.Default) }.toTypedArray())
    })

    companion object {
        val instance = Application()
    }
}
