// Stand-in for the host's lookup element: an item offered by its lookup string.
package com.intellij.codeInsight.lookup

open class LookupElement(val lookupString: String) {
  open fun requiresCommittedDocuments(): Boolean = true
}
