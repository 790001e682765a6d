// Stand-in for the host's logging: lines go to stderr.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun info(message: String) = System.err.println("INFO [$name] $message")

  fun error(message: String) = System.err.println("ERROR [$name] $message")
}
