/*
 * A Play Core task completion listener that takes no action when the task finishes.
 */
package scanner.camera.document.activities

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

object ReviewCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
    }
}
