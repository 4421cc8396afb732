/*
 * Asks the user for screen-capture consent and passes the granted result to DeskStreamHostService.
 * onCreate exits early when a capturer is already registered or no MediaProjectionManager is
 * available; otherwise it launches the system consent intent. The result callback either starts
 * the service and reports the grant, or reports a dismissal to DeskConsentController.INSTANCE. The
 * activity finishes on every path.
 */
package com.jaldato

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Requests screen capture consent and starts [DeskStreamHostService]
 * with the granted result.
 */
class DeskProjectionActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; onCreate only launches it.
     */
    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val code = result.resultCode
            val data = result.data
            // Consent counts as granted only when the result is OK and carries data, since both go
            // to the service as extras.
            if (code == Activity.RESULT_OK && data != null) {
                val serviceIntent = Intent(this, DeskStreamHostService::class.java).apply {
                    action = DeskStreamHostService.ACTION_START
                    putExtra(DeskStreamHostService.EXTRA_RESULT_CODE, code)
                    putExtra(DeskStreamHostService.EXTRA_RESULT_DATA, data)
                }
                // A throw from starting the service is logged and reported as a dismissal, so
                // onConsentGranted runs only after a start call returns.
                try {
                    // API 26 (O) and later need startForegroundService here; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                    DeskConsentController.INSTANCE.onConsentGranted()
                } catch (t: Throwable) {
                    Log.e(TAG, "failed to start desk host service", t)
                    DeskConsentController.INSTANCE.onConsentDismissed()
                }
            } else {
                DeskConsentController.INSTANCE.onConsentDismissed()
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If a capturer is already registered, finish immediately.
        if (DeskStreamHostService.capturerRegistered) {
            finish()
            return
        }
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as?
            MediaProjectionManager
        if (mgr == null) {
            Log.e(TAG, "MediaProjectionManager unavailable")
            DeskConsentController.INSTANCE.onConsentDismissed()
            finish()
            return
        }
        screenCaptureLauncher.launch(mgr.createScreenCaptureIntent())
    }

    companion object {
        private const val TAG: String = "jaldato.desk.consent"
    }
}
