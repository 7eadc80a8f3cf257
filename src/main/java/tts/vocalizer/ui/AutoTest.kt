package tts.vocalizer.ui

import app.voice.ui.AutoTestRunnable

/** Runs the autotest that QuickControlActivity's "autotest" extras ask for, on the calling thread. */
fun runAutoTest(text: String?, which: Int, rounds: Int, rate: Int) = AutoTestRunnable(text, which, rounds, rate).run()
