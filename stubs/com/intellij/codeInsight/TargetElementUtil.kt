// Stand-in for the host's reference lookup: plain text has no references.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiReference

object TargetElementUtil {
  /**
   * Always null here, unlike the platform.
   */
  fun findReference(editor: Editor, offset: Int): PsiReference? = null
}
