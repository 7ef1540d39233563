/*
 * Shows the splash layout, then after 2000 ms opens AllDocumentActivity and finishes itself so
 * Back does not return here. onDestroy drops the pending callback, so leaving the splash early
 * cancels the launch.
 */
package scanner.camera.document

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import scanner.camera.document.activities.AllDocumentActivity

class SplashActivity : AppCompatActivity() {

    lateinit var mHandler : Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
    }

    fun init() {
        mHandler = Handler()
        mHandler.postDelayed(Runnable { startApp() }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
    }

    fun startApp(){
        val intent = Intent(this, AllDocumentActivity::class.java)
        startActivity(intent)
        this.finish()
    }

}
