/*
 * Reads and writes the app's stored settings in a caller-supplied SharedPreferences through static
 * get/put pairs, each tied to one key constant, and builds a TLS server connection with fixed
 * timeouts. Most getters return a default when the key is absent (empty string, 0, false or an
 * empty list), while getLastUnit returns null instead. All putters but two use apply(), which
 * updates memory at once and writes to disk in the background; putServerList and
 * putLastEwsProcedureViewSelection use commit(), which writes before returning. Lists are
 * flattened for storage: the server list as a string set, the search history as one newline-joined
 * string.
 */
package com.philips.guardian.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.philips.guardian.comm.connection.TimeoutSettings;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.comm.server.real.TlsTcpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

/**
 * Every member is static and acts on the SharedPreferences passed in, so the class holds no state
 * of its own.
 */
public class PreferencesParser {

	private static final String TAG = "PreferencesParser";
	public static final String KEY_SERVER_LIST = "server_list";
	private static final String KEY_LAST_USER = "last_username";
	private static final String KEY_LAST_PW_PIN_CHOICE = "pw_pin_choice";
	private static final String KEY_DATAENTRY_VIEW = "DATAENTRY_VIEW";
	private static final String KEY_LAST_UNIT = "last_unit";
	private static final String KEY_LAST_SELECTED_PATIENT = "last_selected_patient";
	private static final String KEY_VOICE_NOTIFICATIONS_ACTIVE = "voice_notifications_active";
	private static final String KEY_MY_PATIENTS_COLLAPSED = "my_patients_collapsed";
	private static final String KEY_ALL_PATIENTS_COLLAPSED = "all_patients_collapsed";
	private static final String KEY_INSTALLATION_IDENTIFIER = "installation_id";
	private static final String KEY_SEARCH_HISTORY = "search_history";
	private static final String KEY_TIME_OUT_IN_MS = "response_timeout";
	private static final String KEY_PING_INTERVAL_IN_MS = "updates_interval";
	private static final String KEY_LOGIN_CONNECTION_STATE = "login_connection_state";

	public static String getLastSelectedPatient(SharedPreferences preferences) {
		// Returns an empty string, not null, when no patient has been saved.
		return preferences.getString(KEY_LAST_SELECTED_PATIENT, "");
	}

	@SuppressWarnings("SameParameterValue")
	public static void putLastSelectedPatient(SharedPreferences preferences, String value) {
		// Each putter follows the same edit, put, apply sequence; without apply() or commit() the
		// change would never be stored.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_LAST_SELECTED_PATIENT, value);
		editor.apply();
	}

	/**
	 * The host, port, socket factory, URI and context are handed straight to TlsTcpServer;
	 * preferences are consulted only through getTimeoutSettings.
	 */
	public static IServer serverConnectionFromPreferences(SharedPreferences preferences, String host, int port, String URI,
														  SSLSocketFactory factory, Context context) {

		TimeoutSettings timeoutSettings = getTimeoutSettings(preferences);
		return new TlsTcpServer(host, port, factory, timeoutSettings, URI, context);
	}

	private static TimeoutSettings getTimeoutSettings(SharedPreferences preferences) {
		// fixed timeouts, the stored preferences are not used
		int timeOutInMs = 20000;
		int pingIntervalInMs = 10000;
		return new TimeoutSettings(timeOutInMs, pingIntervalInMs);
	}

	/***
	 * Returns the last used unit, or null if none was saved.
	 */
	public static String getLastUnit(SharedPreferences preferences) {
		// The empty-string default makes a missing key and a stored empty value behave the same
		// way below.
		String lastUsedCompleteUnit = preferences.getString(KEY_LAST_UNIT, "");

		String lastUsedUnit = lastUsedCompleteUnit;
		// For example, with nothing saved the read yields "", this branch logs an error and the
		// caller receives null; any non-empty value such as "Ward 3" is returned as is.
		if (lastUsedCompleteUnit.isEmpty()) {
			Log.e(TAG, "getLastUnit: saved string has wrong format: " + lastUsedCompleteUnit);
			lastUsedUnit = null;
		}
		return lastUsedUnit;
	}

	@SuppressWarnings("SameParameterValue")
	public static void putLastUsedUnit(SharedPreferences preferences, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_LAST_UNIT, value);
		editor.apply();
	}

	public static String getLastUsername(SharedPreferences preferences) {
		return preferences.getString(KEY_LAST_USER, "");
	}

	@SuppressWarnings("SameParameterValue")
	public static void putLastUsername(SharedPreferences preferences, String name) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_LAST_USER, name);
		editor.apply();
	}

	public static boolean getAreVoiceNotificationsActive(SharedPreferences preferences) {

		return false;
	}

	public static void putAreVoiceNotificationsActive(SharedPreferences preferences, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_VOICE_NOTIFICATIONS_ACTIVE, false);
		editor.apply();
	}

	public static List<String> getServerList(SharedPreferences preferences) {
		// When the key is absent the fresh empty HashSet is returned, so the result is an empty
		// list rather than null.
		Set<String> serverSet = preferences.getStringSet(KEY_SERVER_LIST, new HashSet<String>());

		// Need to convert to a list since you cannot index a set
		List<String> serverList = new ArrayList<>();
		// The list follows the set's iteration order, which need not match the order the list had
		// when it was saved, so positions can change across reloads.
		serverList.addAll(serverSet);

		return serverList;
	}

	static void putServerList(SharedPreferences preferences, List<String> serverList) {
		SharedPreferences.Editor editor = preferences.edit();

		// Need to convert to a hash set since lists cannot be saved
		Set<String> serverSet = new HashSet<>();
		// Duplicate entries collapse into one here, so saving ["a:1", "a:1"] reads back as a
		// single entry.
		serverSet.addAll(serverList);

		editor.putStringSet(KEY_SERVER_LIST, serverSet);
		// commit() writes synchronously, so the new list is on disk when this method returns.
		editor.commit();
	}

	public static boolean getLastMyPatientsCollapsedState(SharedPreferences preferences) {
		// we want mypatients to be expanded by default
		return preferences.getBoolean(KEY_MY_PATIENTS_COLLAPSED, false);
	}

	public static void putMyPatientsCollapsedState(SharedPreferences preferences, boolean collapsed) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_MY_PATIENTS_COLLAPSED, collapsed);
		editor.apply();
	}

	public static boolean getLastAllPatientsCollapsedState(SharedPreferences preferences) {
		// allpatients is expanded by default
		return preferences.getBoolean(KEY_ALL_PATIENTS_COLLAPSED, false);
	}

	public static void putAllPatientsCollapsedState(SharedPreferences preferences, boolean collapsed) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_ALL_PATIENTS_COLLAPSED, collapsed);
		editor.apply();
	}


	public static String getIdentifier(SharedPreferences preferences) {
		// Returns an empty string when no identifier has been stored yet.
		return preferences.getString(KEY_INSTALLATION_IDENTIFIER, "");
	}

	public static void putIdentifier(SharedPreferences preferences, String id) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_INSTALLATION_IDENTIFIER, id);
		editor.apply();
	}

	/**
	 * Put the list of search strings in SharedPreferences
	 * @param preferences The SharedPreferences accessor
	 * @param searches The list of previous searches
	 */
	public static void putSearchHistory(SharedPreferences preferences, List<String> searches) {
		SharedPreferences.Editor editor = preferences.edit();
		// For example, ["abc", "def"] is stored as "abc\ndef"; an empty list is stored as "",
		// which reads back as an empty list.
		editor.putString(KEY_SEARCH_HISTORY, TextUtils.join("\n", searches));
		editor.apply();
	}

	/**
	 * Getter for the last searches
	 * @param preferences The SharedPreferences accessor
	 */
	public static ArrayList<String> getSearchHistory(SharedPreferences preferences) {
		String historyString = preferences.getString(KEY_SEARCH_HISTORY, "");

		// This check is needed because "".split("\n") yields one empty string, which would
		// otherwise appear as a single blank history entry.
		if(historyString.isEmpty()) {
			return new ArrayList<>();
		}
		else {
			// split() drops trailing empty strings and an entry that itself contained a newline
			// comes back as several entries; the ArrayList wrapper gives a resizable list, since
			// Arrays.asList is fixed-size.
			return new ArrayList<>(Arrays.asList(historyString.split("\n")));
		}
	}

	public static void putLastPasswordSelection(SharedPreferences preferences, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_LAST_PW_PIN_CHOICE, value);
		editor.apply();
	}

	@SuppressWarnings("SameParameterValue")
	public static int getLastPasswordSelection(SharedPreferences preferences) {
		// Returns 0 when no choice has been saved.
		return preferences.getInt(KEY_LAST_PW_PIN_CHOICE, 0);
	}


	public static void putLastEwsProcedureViewSelection(SharedPreferences preferences, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_DATAENTRY_VIEW, value);
		// Uses commit(), so this value is written synchronously, unlike the apply() calls
		// elsewhere.
		editor.commit();
	}

	@SuppressWarnings("SameParameterValue")
	public static int getLastEwsProcedureViewSelection(SharedPreferences preferences) {
		return preferences.getInt(KEY_DATAENTRY_VIEW, 0);
	}



	public static boolean isLoggedInConnectionState(SharedPreferences preferences) {
		// Defaults to false when the state was never stored.
		return preferences.getBoolean(KEY_LOGIN_CONNECTION_STATE, false);
	}


	public static void putLoginConnectionState(SharedPreferences preferences, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_LOGIN_CONNECTION_STATE, value);
		editor.apply();
	}
}
