// Stand-in for the host's project and its index state.
package com.intellij.openapi.project

class Project

class IndexNotReadyException : RuntimeException()
