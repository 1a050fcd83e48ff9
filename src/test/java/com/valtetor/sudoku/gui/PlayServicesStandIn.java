// Stand-in for Play services, the device's part that this host (Robolectric) has not: Robolectric
// shadows, registered in robolectric.properties, so that every run has them. Play services is
// present, and Google sign-in signs in the device's first Google account (AccountManager, type
// "com.google") through a plain sign-in screen; the account that signed in is kept in the app's
// SharedPreferences for silent sign-in until sign-out.
package com.valtetor.sudoku.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class PlayServicesStandIn {
	/**
	 * Key of the signed-in account name in the store: present means signed in, absent means signed
	 * out.
	 */
	private static final String ACCOUNT = "account";

	private PlayServicesStandIn() {
	}

	/**
	 * The shadows and SignInActivity share this one preferences file, reached through the
	 * application context, so any context gives the same store.
	 */
	private static SharedPreferences store(Context context) {
		return context.getApplicationContext().getSharedPreferences("play-services-sign-in", Context.MODE_PRIVATE);
	}

	/**
	 * Reports Play services as available for any context, so code that checks first goes on to
	 * sign-in.
	 */
	@Implements(GoogleApiAvailability.class)
	public static class ShadowGoogleApiAvailability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(GoogleSignInClient.class)
	public static class ShadowGoogleSignInClient {
		/**
		 * The GoogleSignInClient this shadow replaces; only its application context is used, to
		 * reach the store.
		 */
		@RealObject
		private GoogleSignInClient client;

		@Implementation
		protected Task<GoogleSignInAccount> silentSignIn() {
			String name = store(client.getApplicationContext()).getString(ACCOUNT, null);
			if (name == null) {
				return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
			}
			return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(name, "com.google")));
		}

		@Implementation
		protected Intent getSignInIntent() {
			return new Intent(client.getApplicationContext(), SignInActivity.class);
		}

		@Implementation
		protected Task<Void> signOut() {
			store(client.getApplicationContext()).edit().remove(ACCOUNT).apply();
			return Tasks.forResult(null);
		}
	}

	/** The sign-in screen: the first Google account of the device signs in, or sign-in is cancelled. */
	public static class SignInActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With several Google accounts the first one signs in; with none, sign-in is reported
			// as cancelled.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if (accounts.length > 0) {
				// The name is stored before the result is set, so a later silentSignIn returns the
				// same account.
				store(this).edit().putString(ACCOUNT, accounts[0].name).apply();
				setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(accounts[0])));
			} else {
				setResult(RESULT_CANCELED);
			}
			// The activity finishes within onCreate, so it shows nothing and its result is
			// delivered at once.
			finish();
		}
	}
}
