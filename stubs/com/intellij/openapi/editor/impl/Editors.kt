// Stand-in for the host's lookup of open editors by id.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class EditorId(val id: Int)

internal val openEditors = ConcurrentHashMap<EditorId, Editor>()

fun findEditorOrNull(editorId: EditorId): Editor? = openEditors[editorId]
