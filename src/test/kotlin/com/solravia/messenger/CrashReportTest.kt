/*
 * Checks the app's default uncaught-exception handler. The test installs a recording handler
 * before the app starts, crashes a named thread, and then checks three things: one error log under
 * MessengerCrash, one report on the backend stub, and the crash passed on to the recording
 * handler.
 */
package com.solravia.messenger

import android.util.Log
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

/** Job 20: MessengerApp's crash handler logs, reports and passes the crash on. */
@RunWith(AndroidJUnit4::class)
class CrashReportTest {
    companion object {
        /**
         * Filled on the crashing thread and read on the test thread, so both sides lock on it.
         */
        val passedOn = mutableListOf<Pair<Thread, Throwable>>()
        /**
         * Captured when the class loads, so the handler can be restored after the class's tests.
         */
        private val original = Thread.getDefaultUncaughtExceptionHandler()

        /** Runs before the test's app is created, so the app's handler wraps this one. */
        @BeforeClass @JvmStatic
        fun recordingHandler() = Thread.setDefaultUncaughtExceptionHandler { t, e -> synchronized(passedOn) { passedOn += t to e } }

        @AfterClass @JvmStatic
        fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @Test
    fun uncaughtExceptionIsLoggedReportedAndPassedOn() {
        // The random suffix makes the message unique, so the report lookup finds this crash even
        // if the stub holds other reports.
        val crash = IllegalStateException("boom-${UUID.randomUUID()}")
        val thread = Thread({ throw crash }, "crashing-worker")
        thread.start()
        // The handler runs on the dying thread itself, so join waits until it has finished.
        thread.join()

        val log = ShadowLog.getLogsForTag("MessengerCrash").single()
        assertEquals(Log.ERROR, log.type)
        assertTrue(log.msg.startsWith("thread=crashing-worker ") && crash.message!! in log.msg)
        val report = Backend.server!!.crashReports.single { crash.message!! in it }
        // The report starts with the thread name and carries the build's version name and code.
        assertTrue(report.startsWith("thread=crashing-worker ") && "app=${BuildConfig.VERSION_NAME}/${BuildConfig.VERSION_CODE}" in report)
        // The crash must be passed on exactly once, with the same thread and throwable.
        assertEquals(listOf(thread to crash), synchronized(passedOn) { passedOn.toList() })
    }
}
