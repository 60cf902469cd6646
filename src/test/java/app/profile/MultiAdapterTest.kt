package app.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MultiAdapterTest {
    @Test
    fun installResultReachesTheBroadcastAndTheLog() {
      val app = RuntimeEnvironment.getApplication()
      val error = IOException("disk full")
      val receiver = object : ProfileInstallReceiver() {
        override fun onReceive(context: Context, intent: Intent?) { MultiAdapter(0, this).onResultCode(7, error) }
      }
      app.registerReceiver(receiver, IntentFilter("app.profile.INSTALL"), Context.RECEIVER_NOT_EXPORTED)
      var code = 0
      val last = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { code = resultCode }
      }
      app.sendOrderedBroadcast(Intent("app.profile.INSTALL").setPackage(app.packageName), null, last, null, 0, null, null)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(7, code)
      val log = ShadowLog.getLogsForTag("ProfileInstaller").single()
      assertEquals(Log.ERROR, log.type)
      assertEquals("RESULT_IO_EXCEPTION", log.msg)
      assertSame(error, log.throwable)
    }
}
