/*
 * Sign-in screen that, once login succeeds, shows a progress dialog, runs a LoginSync and opens
 * the next screen when that sync's task completes. The progress dialog is shared by the show and
 * hide helpers and by onDestroy, which dismisses it so it does not outlive the screen. Button
 * style, ad setup and, for appId 1, the login configuration are all applied before the base
 * class's onCreate runs.
 */
package com.ixrivik.base.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.ixrivik.application.IxrivikApp;
import tools.AdIds;

import base.activity.BaseSignInActivity;
import com.ixrivik.shared.R;
import lib.base.data.LoginSync;
import lib.base.login.LoginListener;

import util.AppUtils;
import util.Navigation;

public class NewBaseLoginActivity extends BaseSignInActivity implements LoginListener {

	/**
	 * Null whenever no dialog is showing; hideProgressDialog sets it back to null after
	 * dismissing.
	 */
	private ProgressDialog progressDialog;

	private void showProgressDialog() {
		// no mostrar el dialogo si la actividad se esta cerrando
		if (isFinishing())return;

		// ProgressDialog.show already displays the dialog; the true argument makes it
		// indeterminate. setCancelable lets the user close it with back.
		progressDialog = ProgressDialog.show(this, null,getString(R.string.loading_message), true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void onLoginFinished(Task<Boolean> task) {
		// Navigation happens whether the sync task succeeded or failed, because the task result is
		// not checked. A screen destroyed meanwhile (its dialog went with it) does nothing.
		if (isDestroyed()) return;
		hideProgressDialog();
		Navigation.openAfterLogin(this);
	}

	/**
	 * Set in onCreate and passed to LoginSync; it also decides whether the login configuration is
	 * applied.
	 */
	private int appId;

	@Override
	public void onLoginSucceeded() {
		showProgressDialog();
		LoginSync loginSync = new LoginSync(this,appId);
		// The sync reports completion through taskSource. The listener is added after sync is
		// called, and a Task also notifies listeners added after it has already completed.
		TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
		Task<Boolean> task = taskSource.getTask();
		loginSync.sync(taskSource);
		task.addOnCompleteListener(completedTask -> onLoginFinished(completedTask));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
		//AdPublisherInit
		if (((IxrivikApp) getApplication()).getNativeAds() == null) {
			IxrivikApp application = (IxrivikApp) getApplication();
			if (appId!=4)
				application.initNativeAds(getString(getResources().getIdentifier("admobBannerNative", "string", getPackageName())),getString(getResources().getIdentifier("admobAppId", "string", getPackageName())),AdIds.getAdmobId(this,appId),AdIds.getFacebookId(this,appId),getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
			else
				application.setAllInitData(getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
		}
		// The button background is the drawable resource looked up by the name "button_accent".
		int background = getResources().getIdentifier("button_accent", "drawable", getPackageName());
		setButtonStyle(Color.WHITE, background, "", ContextCompat.getColor(this, R.color.button_color),false);

		// Only appId 1 sets a custom login configuration; other apps use the base class's
		// configuration.
		if (appId == 1) {
			setLoginConfiguration(AppUtils.getLoginConfiguration());
		}

		// Called after the style and configuration setters, so they are in place when the base
		// class's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still open before the screen is destroyed.
		hideProgressDialog();
		super.onDestroy();
	}
}
