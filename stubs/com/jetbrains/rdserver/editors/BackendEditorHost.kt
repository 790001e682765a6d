// Stand-in for the remote-development editor host: per editor, the version that the client has.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

class EditorVersion(val caretModelVersion: Int)

class EditorSynchronizer(val version: EditorVersion?) {
  fun isVersionEqualTo(caretModelVersion: Int): Boolean = version?.caretModelVersion == caretModelVersion
}

object BackendEditorHost {
  private val synchronizers = ConcurrentHashMap<Editor, EditorSynchronizer>()

  fun synchronizerForSession(editor: Editor): EditorSynchronizer? = synchronizers[editor]

  fun setVersion(editor: Editor, caretModelVersion: Int) {
    synchronizers[editor] = EditorSynchronizer(EditorVersion(caretModelVersion))
  }
}
