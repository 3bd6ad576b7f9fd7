/*
 * Appends log lines that arrive by broadcast to a file in the given directory, and rotates the
 * file to a .bk copy once it reaches the size limit. The constructor opens the file, then
 * registers an exported receiver for the log action and activity lifecycle callbacks. Both
 * registrations are removed when the given WebViewActivity is destroyed. Each broadcast's level,
 * event, optional time and message go to writeLogFile. It writes one formatted UTC line through
 * the shared printWriter, flushes it, and then checks the file size.
 */
package com.torvetia.odm.companion.util.gateway

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.torvetia.odm.companion.ui.web.WebViewActivity

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class FileLogger(webViewActivity: WebViewActivity, path: String, maxSZ: Long) {

    var logFile : File? = null
    var printWriter : PrintWriter? = null
    var webViewActivity: WebViewActivity
    var appContext: Context
    var path: String
    /**
     * This default is always replaced by the constructor's maxSZ.
     */
    var maxSz: Long = 1L*1024*1024 // 1Mb
    var filename: String = "mqtts_gateway.log"

    private val receiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    val action: String = intent.getAction()!!
                    if (action.compareTo("com.torvetia.mqttsn.log") == 0) {
                        // A missing level or event extra gives -1, which writeLogFile prints as
                        // UNKNOWN. A missing time stays null, so the receipt time is used instead.
                        val loglevel = intent.getIntExtra("com.torvetia.mqttsn.loglevel", -1)
                        val logevent = intent.getIntExtra("com.torvetia.mqttsn.logevent", -1)
                        var logtime = if (intent.hasExtra("com.torvetia.mqttsn.logtime")) intent.getLongExtra("com.torvetia.mqttsn.logtime", 0) else null
                        val logmessage = intent.getStringExtra("com.torvetia.mqttsn.logmessage")

                        writeLogFile(loglevel, logevent, logmessage, logtime)
                    }
                }
            }
        }
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // The identity check means only the activity passed to the constructor ends logging,
            // not any other destroyed activity.
            if (activity === webViewActivity) {
                appContext.unregisterReceiver(receiver)
                webViewActivity.application.unregisterActivityLifecycleCallbacks(this)
            }
        }
    }

    init
    {
        this.webViewActivity = webViewActivity
        this.path = path
        // path and maxSz must be set before initLogFile, because it may call writeLogFile, which
        // reads both.
        maxSz = maxSZ
        appContext = webViewActivity.applicationContext
        initLogFile(path)
        val filter = IntentFilter().apply {
            addAction("com.torvetia.mqttsn.log")
        }
        // Because the receiver is exported, the log action is accepted from other packages as well
        // as this one.
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        webViewActivity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    private fun initLogFile(path : String) {
        logFile = File(path, filename)
        // A new file is created and starts with an INFO MESSAGE line. An existing file is opened
        // in append mode, so its earlier lines are kept. On an exception the stack trace is
        // printed, and later writes go through whatever printWriter holds.
        if (!logFile!!.exists()) {
            try {
                logFile!!.createNewFile()
                printWriter = PrintWriter(logFile)
                writeLogFile(3, 0, "Mqtts Gateway Log file created", null)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else try
        {
            val writer = FileWriter(logFile, true)
            printWriter = PrintWriter(writer)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The codes map to fixed-width labels. For example, level 4 and event 1 give "WARN    HEALTH
     * ". Any other value prints UNKNOWN. A null message is written as the text null.
     */
    fun writeLogFile(loglevel: Int, logevent: Int, logmessage: String?, logtime: Long?) {
        var lvl = "UNKNOWN "
        when (loglevel) {
            1 -> lvl = "VERBOSE "
            2 -> lvl = "DEBUG   "
            3 -> lvl = "INFO    "
            4 -> lvl = "WARN    "
            5 -> lvl = "ERROR   "
        }
        var event = "UNKNOWN "
        when (logevent) {
            0 -> event = "MESSAGE  "
            1 -> event = "HEALTH   "
            2 -> event = "ACTIVITY "
            3 -> event = "RATE     "
        }

        var receiptTime: Date
        // logtime is taken as epoch milliseconds.
        if (logtime != null) receiptTime = Date(logtime) else receiptTime = Date()

        val dateFormat =
            SimpleDateFormat("yyyy MM dd HH mm ss")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val timeZome = "UTC"

        val time = dateFormat.format(receiptTime)
        val timeStr = time + " " + timeZome
        if (printWriter != null) {
            printWriter!!.println(timeStr + " " + lvl + event + " " + logmessage)
            printWriter!!.flush()
        }
        // Once the size limit is reached, move the log to a .bk file and start a new one
        if (logFile != null) {
            // The size is checked after each write, so the file can go past maxSz by the last
            // lines plus one final line holding its length. With a 1,048,576 limit, a write that
            // brings the file to 1,048,600 bytes triggers rotation.
            if (logFile!!.length() >= maxSz) {
                printWriter!!.println(timeStr + " " + lvl + event + " " + logFile!!.length())
                printWriter!!.flush()
                printWriter!!.close()
                val oldLog = File(path, filename + ".bk")
                // Once this rename succeeds, no file remains under the old name, so initLogFile
                // creates a fresh one.
                logFile!!.renameTo(oldLog)

                initLogFile(path)
            }
        }
    }
}
