/*
 * Three stages of the system test: idle, running, or done with its CvBenchmark result.
 */
package de.obvevan.driverhud

import de.obvevan.driverhud.vision.CvBenchmark

/** Ablauf des Pro-Systemtests. */
sealed class TestState {
    object Idle : TestState()
    object Running : TestState()
    data class Done(val result: CvBenchmark.Result) : TestState()
}
