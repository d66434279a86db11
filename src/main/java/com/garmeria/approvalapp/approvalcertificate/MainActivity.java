/*
 * Overrides the update check so it uses this app's release location and list file. Callbacks are
 * attached before the task starts on the shared thread pool executor.
 */
package com.garmeria.approvalapp.approvalcertificate;

import android.os.AsyncTask;

import com.garmeria.common.ApplicationUpdateTask;
import com.garmeria.common.Logger;

public class MainActivity extends com.garmeria.approvalcertificate.MainActivity {
	@Override
	protected void upgrade() {
		String url = "http://services.vendor.example/android/approval/release/";
		Logger.log(url);
		ApplicationUpdateTask task = new ApplicationUpdateTask(
			this,
				url,
				"approval.txt",
				""
		);
		setUpgradeCallbacks(this, task);

		//noinspection unchecked
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
