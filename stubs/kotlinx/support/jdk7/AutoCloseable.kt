// Replacement of org.jetbrains.kotlinx:kotlinx-support-jdk7, which no registry here serves:
// only the member this project calls, handing on to Kotlin's own use.
package kotlinx.support.jdk7

import kotlin.use as kotlinUse

inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R = kotlinUse(block)
