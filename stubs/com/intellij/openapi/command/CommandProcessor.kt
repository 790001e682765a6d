// Stand-in for the host's command processor: a command just runs (no undo).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object CommandProcessor {
  fun getInstance(): CommandProcessor = this

  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    command.run()
  }
}
