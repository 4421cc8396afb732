package com.jaldato

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Requests screen capture consent and starts [DeskStreamHostService]
 * with the granted result.
 */
class DeskProjectionActivity : b.p_2() {
    /**
     * Registered during construction, so the launcher exists before onCreate launches it.
     */
    private val screenCaptureLauncher =
        registerForActivityResult(e.c_2(1)) { result: d.a_2 ->
            val code = result.f
            val data = result.g
            if (code == Activity.RESULT_OK && data != null) {
                val serviceIntent = Intent(this, DeskStreamHostService::class.java).apply {
                    action = "com.jaldato.desk.host.START"
                    putExtra("resultCode", code)
                    putExtra("resultData", data)
                }
                try {
                    // From Android O, the service must be started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                    // Granted is reported only after the service start returns; a failure reports
                    // dismissal instead.
                    DeskConsentController.onConsentGranted()
                } catch (t: Throwable) {
                    Log.e(TAG, "failed to start desk host service", t)
                    DeskConsentController.onConsentDismissed()
                }
            } else {
                DeskConsentController.onConsentDismissed()
            }
            // Every result branch ends here, so the activity never stays open after consent.
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If a capturer is already registered, finish immediately.
        if (DeskStreamHostService.capturerRegistered) {
            // Returns without reporting any outcome to DeskConsentController.
            finish()
            return
        }
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as?
            MediaProjectionManager
        if (mgr == null) {
            Log.e(TAG, "MediaProjectionManager unavailable")
            DeskConsentController.onConsentDismissed()
            finish()
            return
        }
        screenCaptureLauncher.a(mgr.createScreenCaptureIntent())
    }

    companion object {
        private const val TAG: String = "jaldato.desk.consent"
    }
}
