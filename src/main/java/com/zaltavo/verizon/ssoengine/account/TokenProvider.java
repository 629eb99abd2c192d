/*
 * Exposes the stored user token to other apps as a content provider: query returns a one-row,
 * one-column cursor holding a token and delete clears the stored token. Both first call
 * checkCallerPermission, which either returns or throws SecurityException. A caller passes if the
 * config bypass flag is set, if its package is a system app, or if signatures link this app, the
 * permissions package and the caller. Query builds a token only when automatic time is on;
 * otherwise it broadcasts a time-change request and returns a null cell. Insert and update do
 * nothing.
 */
package com.zaltavo.verizon.ssoengine.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;
import android.util.Log;

import com.zaltavo.verizon.ssoengine.R;

import unnamed.AccountDatabase;
import unnamed.SsoConfig;
import unnamed.ValidationHandler;

/**
 * Provides the sso token.
 * 
 * Use contentUri to query the token <br>
 * Use contentUri with delete to expire the token
 */
public class TokenProvider extends ContentProvider {

	/**
	 * The URI that represents the provider
	 */
	public static final Uri contentUri = Uri.parse("content://com.verizon.loginclient/token");

	/**
	 * Read once per instance; parseBoolean gives false for anything but "true" in any case.
	 */
	private boolean logging = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));

	@Override
	public int delete(Uri uri, String where, String[] args) {
		checkCallerPermission();
		AccountDatabase helper = new AccountDatabase(getContext());
		// Through AccountDatabase.putValue, a null token also cancels both renewal alarms. The
		// count returned is always 0.
		helper.putValue(AccountDatabase.USER_TOKEN_COLUMN, null);
		helper.close();
		return 0;
	}

	private void checkCallerPermission() {
		// The value is lowercased first, so "TRUE" also skips every check below.
		String bypass = SsoConfig.getDefault("ssoclient.bypassTokenProviderPermission").toLowerCase();
		if ("true".equals(bypass)) {
			return;
		}

		try {
			PackageManager pm = getContext().getPackageManager();
			// Binder.getCallingUid is the uid of the process making this IPC call. Several
			// packages can share a uid, and only the first one listed is examined.
			String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
			PackageInfo sourcePackage = pm.getPackageInfo(packages != null && packages.length > 0 ? packages[0] : null,
					PackageManager.GET_SIGNATURES);
			// Apps on the system image are accepted without any signature comparison.
			if ((sourcePackage.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// System Level Package; Accept
				if (logging) {
					Log.i("Acme.TokenProvider - permission info: ", "Calling Package is installed at System Level");
				}
				return;
			}

			PackageInfo dest = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo permission = pm.getPackageInfo("com.verizon.permissions.sso", PackageManager.GET_SIGNATURES);

			// Both links must hold: the permissions package shares a signer with this provider's
			// own package, and the caller shares a signer with the permissions package.
			if (haveMatchingSignature(permission, dest).booleanValue() && haveMatchingSignature(sourcePackage, permission).booleanValue()) {
				return;
			}

			if (logging) {
				Log.e("Acme.TokenProvider - permission info: ", "is Permission Package a trusted app: " + haveMatchingSignature(permission, dest));
				Log.e("Acme.TokenProvider - permission info: ", "is Calling Package a trusted app: " + haveMatchingSignature(sourcePackage, permission));
			}
		} catch (PackageManager.NameNotFoundException e) {
			if (logging) {
				Log.e("Acme.TokenProvider - permission info: ", "NameNotFoundException thrown: " + e.toString());
			}
		}

		throw new SecurityException();
	}

	/**
	 * Returns true as soon as any signature of pkg equals any signature of ref, compared as char
	 * strings; a null or empty array on either side gives false. For example, pkg signed by A and
	 * ref signed by B and A matches on the second pair.
	 */
	private static Boolean haveMatchingSignature(PackageInfo pkg, PackageInfo ref) {
		if (pkg.signatures == null || pkg.signatures.length == 0 || ref.signatures == null || ref.signatures.length == 0) {
			return false;
		}

		for (Signature sig1 : pkg.signatures) {
			for (Signature sig2 : ref.signatures) {
				if (sig1.toCharsString().equals(sig2.toCharsString())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public String getType(Uri uri) {
		// The same MIME type is returned for every URI.
		return "vnd.android.cursor.item/vnd.zaltavo.token";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Synchronized so that concurrent queries on this provider run one at a time.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		checkCallerPermission();
		String signedToken = null;

		// AUTO_TIME is read with a default of 0, so a missing setting counts as off.
		if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.AUTO_TIME, 0) == 1) {
			ValidationHandler validator = new ValidationHandler(getContext());
			signedToken = validator.getToken();
		} else {
			Intent intent = new Intent("com.zaltavo.verizon.ssoclient.REQUEST_USER_ENTRY");
			intent.putExtra("OperationID", "changeTime");
			String permission = getContext().getString(R.string.VERIZON_PERMISSION);
			// Only receivers holding the app's permission string get this broadcast.
			getContext().sendBroadcast(intent, permission);
		}

		// The cursor always has exactly one row; its cell is null when automatic time is off or
		// the validator returns null.
		MatrixCursor cursor = new MatrixCursor(new String[] { AccountDatabase.USER_TOKEN_COLUMN });
		cursor.newRow().add(signedToken);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		return 0;
	}
}
