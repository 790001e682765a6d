// Stand-in for the host's injected-fragment document; plain text makes none.
package com.intellij.injected.editor

interface DocumentWindow
