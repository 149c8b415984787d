/*
 * Runs the processing of a downloaded self or parent user-data response on a background thread and
 * reports completion. process picks the path, and onStart clears old data when asked, then calls
 * the subclass's _process while holding the App lock. onFinish then runs on the main thread in
 * every case to reset the sync flags, hide the popup and broadcast the result.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public abstract class WebUserData {

	/**
	 * Takes at most one of the two responses. Self data with list-all-term on and unchanged
	 * student ids is not processed: the flag is cleared and a fresh update request is sent
	 * instead. Otherwise self data is processed after clearing stored data and parent data without
	 * clearing, and with neither, onFinish reports no updates.
	 */
	public static void process(final WebUserData selftData,
			final WebUserData parentData, final String className) {
		App app = App.getInstance();
		Utils.assertTrue(!app.isAdmin());
		Utils.assertTrue(selftData == null || parentData == null);
		if (selftData != null) {
			// Because of the short-circuit, the student id check and its preference write happen
			// only when list-all-term is on.
			if (app.isListAllTerm() && !_didStudentIdsChange(selftData)) {
				app.setListAllTerm(false);
				app.setGettingUserDataUpdates(false);
				WebService ws = app.getWebService();
				ws.clearUserDataUpdates();
				ws.getUserDataUpdates();
			} else {
				selftData.onStart(className, true);
			}
		} else if (parentData != null) {
			parentData.onStart(className, false);
		} else {
			onFinish(false, className);
		}
	}

	public void onStart(final String className, final boolean clearData) {
		App app = App.getInstance();
		app.setGettingUserDataUpdates(true);
		app.setProcessingUserDataUpdates(true);
		app.showSyncPopup();
		// process the data off the main thread
		(new Thread() {
			public void run() {
				try {
					synchronized (App.getInstance()) {
						if (clearData) {
							App.getInstance().getDb().clearData();
						}
						_process();
					}

				} catch (Exception e) {
					Log.e("WebUserData", e.getLocalizedMessage(), e);

				} finally {
					(new Handler(Looper.getMainLooper())).post(new Runnable() {
						public void run() {
							onFinish(true, className);
						}
					});
				}
			}
		}).start();
	}

	public static void onFinish(final boolean hadUpdates, final String className) {
		App app = App.getInstance();
		app.setProcessingUserDataUpdates(false);
		app.setGettingUserDataUpdates(false);
		app.dismissSyncPopup();
		Intent intent = new Intent(WebService.class.getName());
		intent.putExtra("eventtype", "userdataupdates_processed");
		intent.putExtra("hadupdates", hadUpdates);
		app.sendBroadcast(intent);
		if (className != null) {
			app.releaseObject(className);
		}
	}

	/**
	 * Compares the student ids in the response with the set saved as JSON under StudentIds, and
	 * stores the new set whenever they differ. With [3, 7] stored, a response with 3 and 7 returns
	 * false, while one with 3 and 8 stores [3, 8] and returns true, so a repeat call with it then
	 * returns false.
	 */
	public static boolean _didStudentIdsChange(WebUserData userData) {
		Gson gson = WebRequest.getGson();
		List<WebParentData.SharedStudentClassData> scds = null;
		if (userData instanceof WebSelfData) {
			scds = ((WebSelfData) userData).TeacherClasses;
		} else if (userData instanceof WebParentData) {
			scds = ((WebParentData) userData).StudentClasses;
		} else {
			Utils.wtf();
		}
		HashSet<Integer> studentIds = new HashSet<Integer>();
		if (scds != null) {
			for (WebParentData.SharedStudentClassData scd : scds) {
				studentIds.add(scd.Student.StudentId);
			}
		}
		Type stringType = new TypeToken<HashSet<Integer>>() {
		}.getType();
		HashSet<Integer> priorStudentIds = gson.fromJson(App.getInstance()
				.getPreferences().getString("StudentIds", ""), stringType);
		if (studentIds.equals(priorStudentIds)) {
			return false;
		} else {
			SharedPreferences.Editor ed = App.getInstance()
					.getPreferencesEditor();
			String json = gson.toJson(studentIds);
			ed.putString("StudentIds", json);
			ed.commit();
			return true;
		}
	}

	abstract void _process();
}
