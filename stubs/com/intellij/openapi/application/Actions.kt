// Stand-in for the host's threading: one thread is the EDT; read and write actions just run their code.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher get() = edt

suspend fun <T> readAction(action: () -> T): T = action()

object ReadAndWriteScope {
  fun <T> writeAction(action: () -> T): T = action()
}

suspend fun <T> readAndEdtWriteAction(action: ReadAndWriteScope.() -> T): T =
  withContext(Dispatchers.EDT) { ReadAndWriteScope.action() }
