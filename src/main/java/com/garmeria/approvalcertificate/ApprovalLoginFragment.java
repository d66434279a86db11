/*
 * Login screen for the approval app, built on the shared LoginFragment. The screen shows a
 * configurable logo, the app version, a config button (tap resets config, long press opens
 * settings) and a public-login button. login hides the keyboard and hands off to LoginMethod,
 * which picks public or typed credentials, shows a progress dialog and runs an ApprovalLoginTask.
 * The task's callbacks save an offline login and then either forward the session or open a
 * change-password dialog. On error they fall back to offline login. The loginTask field blocks a
 * second attempt while one is running and is cleared on every callback path.
 */
package com.garmeria.approvalcertificate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeria.approvalcertificate.tasks.ApprovalLoginTask;
import com.garmeria.approvalcertificate.tasks.ApprovalLoginTask.LoginCallbacks;
import com.garmeria.approvalcertificate.tasks.ApprovalLoginTask.LoginEnum;
import com.garmeria.common.AppUtil;
import com.garmeria.esup.activity.FaceActivity;
import com.garmeria.esup.activity.SettingsActivity;
import com.garmeria.esup.fragments.LoginFragment;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.HierarchicalResource;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class ApprovalLoginFragment extends LoginFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
		// The superclass view is discarded. Only the superclass call's effects are kept, and this
		// fragment's own layout is returned instead.
		super.onCreateView(inflater, parent, savedInstanceState);

		View vCustom = inflater.inflate(R.layout.approval_fragment_login, parent, false);

		Drawable drawable = EsupFactory.getConfigDrawable(this.getContext(), "setting.res.drawable.logo");
		if (drawable != null) {
			((ImageView)vCustom.findViewById(R.id.logo)).setImageDrawable(drawable);
		}

		((TextView) vCustom.findViewById(R.id.version)).setText(AppUtil.getVersionName(getActivity()));

		View cfg = vCustom.findViewById(R.id.btnConfig);
		cfg.setOnClickListener((View clickedView) -> {
			if(callbacks != null) {
				callbacks.onResetConfig();
			}
		});
		cfg.setOnLongClickListener((View clickedView) -> {
			Activity activity = ApprovalLoginFragment.this.getActivity();
			if(activity != null) {
				activity.startActivity(new Intent(ApprovalLoginFragment.this.getActivity(), SettingsActivity.class));
			}
			return true;
		});
		// The camera button is hidden, but its listener is still attached, so it works if the
		// button is made visible.
		vCustom.findViewById(R.id.btnCam).setVisibility(View.GONE);
		vCustom.findViewById(R.id.btnCam).setOnClickListener((View clickedView) -> startActivityForResult(new Intent(ApprovalLoginFragment.this.getActivity(), FaceActivity.class), 1));

		// Public login is offered only when the public username, password and device id are all
		// non-empty.
		boolean isPublicLoginEnable =
			!(TextUtils.isEmpty(this.publicUsername) || TextUtils.isEmpty(this.publicPassword) || TextUtils.isEmpty(this.publicDeviceId));

		this.buttonPublicLogin = vCustom.findViewById(R.id.btn_public_login);
		this.buttonPublicLogin.setVisibility(isPublicLoginEnable ? View.VISIBLE : View.GONE);
		this.buttonPublicLogin.setOnClickListener((View clickedView) -> login(true));

		return vCustom;
	}

	@Override
	protected void login(boolean isPublicLogin) {
		// The username is saved before the expiry check, so it is stored even when login is then
		// refused.
		setUserNameToPreference();
		if (isCurrentVersionExpired()) {
			return;
		}
		final Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}

		// hide virtual keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus != null) {
				inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}

		LoginMethod(activity, isPublicLogin);
	}

	protected void LoginMethod(final Activity activity, boolean isPublicLogin) {

		HierarchicalResource resources = HierarchicalResource.ReadResourceFromJson(EsupFactory.getConfigString("setting.resources"));
		// A public login uses the public device id, username and password. Otherwise the device's
		// own id and the typed fields are used.
		final String deviceId = isPublicLogin ? this.publicDeviceId : this.deviceId;
		final String userName = isPublicLogin ? this.publicUsername : this.editTextUsername.getText().toString();
		final String password = isPublicLogin ? this.publicPassword : this.editTextPassword.getText().toString();
		// The empty check tests the chosen id, while the comparison with the fixed string always
		// tests this.deviceId, even for public login.
		if (TextUtils.isEmpty(deviceId) || (this.deviceId != null && this.deviceId.equals("00000000000000000000"))) {
			new AlertDialog.Builder(activity).setMessage("Permission Error").show();
			return;
		}

		// A new attempt starts only when no task is running, both credentials are present and the
		// resource config parsed. If credentials are present but resources are null, nothing is
		// shown.
		if(

				(this.loginTask == null) &&
				(!TextUtils.isEmpty(userName)) &&
				(!TextUtils.isEmpty(password)) &&
				(resources != null)
			) {


			ProgressBar progressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(true);

			// The dialog cannot be cancelled and is kept in a field so the task callbacks can
			// update and dismiss it.
			progressDialog = new AlertDialog.Builder(activity)
				.setMessage("")
				.setCancelable(false)
				.setView(progressBar)
				.show();

			this.loginTask = new ApprovalLoginTask(resources, rootResourceIds, deviceId, authRoot, secRoot, esupRoot, LoginEnum.LOGIN,
					new LoginCallbacks() {
						@Override
						public void onLoginCompleted(User user, Cookie cookie, UUID sessionId, List<Permission> permissionsList, LoginEnum loginEnum, JSONObject signature) {
							if (ApprovalLoginFragment.this.progressDialog != null) {
								ApprovalLoginFragment.this.progressDialog.dismiss();
							}
							// Without a user or session, loginTask is cleared so the user can
							// retry, and no message is shown.
							if ((user == null) || (sessionId == null)) {
								ApprovalLoginFragment.this.loginTask = null;
								return;
							}
							// The previous offline file is deleted before the new login is saved
							// together with the password used for this attempt.
							ApprovalLoginFragment.this.deleteOfflineLoginFile();
							ApprovalLoginFragment.this.saveOfflineLogin(user, cookie, sessionId, permissionsList, password, signature);
							if (loginEnum == LoginEnum.LOGIN) {
								if (ApprovalLoginFragment.this.callbacks != null) {
									ApprovalLoginFragment.this.callbacks.onLogin(user, cookie, sessionId, permissionsList, signature.toString());
								}
							} else if (loginEnum == LoginEnum.CHANGEPASS) {
								// A change-password result opens the password dialog for this user
								// instead of finishing the login.
								ApprovalLoginFragment.this.ChangePassDialog(activity, user.getGUID().toString(), signature, cookie);
							}
							ApprovalLoginFragment.this.loginTask = null;
						}

						@Override
						public void onLoginProgress(String message) {
							if (ApprovalLoginFragment.this.progressDialog != null) {
								progressDialog.setMessage(message);
							}
						}

						@Override
						public void onLoginError(final String message) {
							// The work is posted to the main looper so the dialog and offline
							// fallback run on the UI thread, whatever thread reports the error.
							// The same credentials and the error message are passed on to the
							// offline login.
							new Handler(Looper.getMainLooper()).post(() -> {
								if (ApprovalLoginFragment.this.progressDialog != null) {
									ApprovalLoginFragment.this.progressDialog.dismiss();
								}
								ApprovalLoginFragment.this.doOfflineLogin(userName, password, message);
								ApprovalLoginFragment.this.loginTask = null;
							});
						}
					});
			((ApprovalLoginTask) this.loginTask).execute(userName, password);
		}
		else if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			// Shown when the username or password is empty. This also covers a public login whose
			// stored values are missing.
			new AlertDialog.Builder(activity).setMessage("لطفا نام کاربری و رمز عبور را وارد نمایید").show();
		}
	}

	@Override
	protected void getDeviceId() {
		// The device id is refreshed and, once the root view exists, written into its device id
		// text view.
		this.deviceId = Utils.getDeviceId(this.getContext());
		if(this.rootView != null) {
			TextView txtDeviceId = this.rootView.findViewById(com.garmeria.esup.R.id.device_id);
			txtDeviceId.setText(this.deviceId);
		}
	}
}
