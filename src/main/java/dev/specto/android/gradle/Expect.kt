/*
 * Creates the one Expect instance that code across this module shares.
 */
package dev.specto.android.gradle

import dev.specto.belay.Expect

internal val expect = Expect()
