// Stand-in for the expectations library that the plugin calls (dev.specto.belay), which can't be had here:
// only the members the plugin uses. A failed expectation goes to onGlobalFail; when that returns, Return leaves
// the expect block and the code after it runs on.
package dev.specto.belay

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

class ExpectationException(message: String) : RuntimeException(message)

abstract class ContinueExpectationHandler {
    abstract fun handleFail(exception: ExpectationException)
}

object Return

class Expect {
    lateinit var onGlobalFail: ContinueExpectationHandler

    operator fun invoke(handler: Return, block: ExpectScope.() -> Unit) {
        try {
            ExpectScope(onGlobalFail).block()
        } catch (_: ReturnSignal) {
        }
    }
}

private class ReturnSignal : RuntimeException()

class ExpectScope internal constructor(private val onFail: ContinueExpectationHandler) {
    fun fail(message: String): Nothing {
        onFail.handleFail(ExpectationException(message))
        throw ReturnSignal()
    }
}

@OptIn(ExperimentalContracts::class)
fun <T : Any> ExpectScope.isNotNull(value: T?, message: String): T {
    contract { returns() implies (value != null) }
    return value ?: fail(message)
}

fun ExpectScope.isTrue(condition: Boolean, message: String) {
    if (!condition) fail(message)
}
