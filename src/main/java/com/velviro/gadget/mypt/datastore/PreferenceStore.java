/*
 * Keeps app state in SharedPreferences, using one named file for each kind of data. Simple values
 * are read and written here, while model objects are built from their file and save or update
 * themselves into it. The constructor compares the settings version stored in the "version" file
 * with 3 and, if they differ, clears files before storing 3. clearAllPreferences empties most of
 * the files and reloads default values from three preference XML resources.
 */
package com.velviro.gadget.mypt.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.ga.GetCheckSoftTokenEnable;
import com.velviro.gadget.mypt.dto.ga.GetMemberInfo;
import com.velviro.gadget.mypt.dto.ga.GetProfile;
import com.velviro.gadget.mypt.dto.ga.GetRefreshMdata;

import app.model2.AccountInfo;
import app.model2.AppSettings;
import app.model2.AuthPreferences;
import app.model2.AuthSession;
import app.model2.BrowseState;
import app.model2.DialogPreferences;
import app.model2.MaintenanceInfo;
import app.model2.OpenSessionInfo;
import app.model2.UserInfo;

class PreferenceStore {

	private Context context;

	public PreferenceStore(Context context) {
		this.context = context;
		SharedPreferences version = context.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		// A missing value reads as 1, so a first run also goes through the clear step.
		int old = version.getInt("version", 1);
		// 保存されている設定のバージョンが異なる場合は移行する
		if (old != 3) {
			upgradeSettings(old, 3);
			// Stored after clearing, so later constructions skip the migration.
			version.edit().putInt("version", 3).apply();
		}
	}

	/**
	 * Only target 3 is handled, and the old version does not change what is cleared.
	 */
	private void upgradeSettings(int oldVersion, int newVersion) {
		if (newVersion == 3) {
			context.getSharedPreferences("userSettings", Context.MODE_PRIVATE)
					.edit().clear().apply();
			context.getSharedPreferences("bookViewInfo", Context.MODE_PRIVATE)
					.edit().clear().apply();
			// Also resets the default preferences, so settings fall back to the XML defaults.
			clearAllPreferences();
		}
	}

	public void saveMaintenanceInfo(MaintenanceInfo data) {
		data.save(context.getSharedPreferences("maintenanceInfo",
				Context.MODE_PRIVATE));
	}

	/**
	 * The session object writes itself given the context and file name, and getNisSession reads
	 * the same name.
	 */
	public void saveNisSession(AuthSession data) {
		data.save(context, "nisSessionInfo");
	}

	public void saveOpenSession(OpenSessionInfo data) {
		data.save(context, "openSessionInfo");
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException.
	 */
	public void setTermsAgreed(Boolean agreed) {

		context.getSharedPreferences("termsOfServiceAgreement",
				Context.MODE_PRIVATE).edit()
				.putBoolean("termsOfServiceAgreement", agreed).apply();
	}

	/**
	 * getTermsVersion reads this back, giving "0.0.0" when nothing was stored.
	 */
	public void setTermsVersion(String version) {

		context.getSharedPreferences("termsOfServiceVersion",
				Context.MODE_PRIVATE).edit()
				.putString("termsOfServiceVersion", version).apply();
	}

	public void saveUaMemberInfo(AccountInfo data) {
		data.save(context, "uaMemberInfo");
	}

	public void saveUserInfo(UserInfo data) {
		data.save(context, "userInfo");
	}

	/**
	 * This is the same default preferences file that getAppSettings reads and clearAllPreferences
	 * resets.
	 */
	public void saveAppSettings(AppSettings model) {
		model.save(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * saveDeviceUuid writes the same key, and getDeviceUuid and readDeviceUuid both return "" when
	 * it is absent.
	 */
	public void setDeviceUuid(String uuid) {
		context.getSharedPreferences("deviceUuid", Context.MODE_PRIVATE).edit()
				.putString("deviceUuid", uuid).apply();
	}

	public void setVersionCode(int code) {
		context.getSharedPreferences("versionCode", Context.MODE_PRIVATE)
				.edit().putInt("versionCode", code).apply();
	}

	/**
	 * Clears accountInfo, the default preferences, the session, member, user, dialog, last-view
	 * and maintenance files, and the application's preferences. The device UUID, version code,
	 * terms files, getRefreshMData, getProfileInfo and version files are left as they are.
	 */
	public void clearAllPreferences() {

		context.getSharedPreferences("accountInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();

		PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
				.apply();
		// Runs after the clear, which would otherwise wipe these defaults. Passing true makes each
		// XML file be read again even if its defaults were applied before.
		PreferenceManager.setDefaultValues(context, R.xml.settings_preference,
				true);
		PreferenceManager.setDefaultValues(context,
				R.xml.account_settings_basic_preference, true);
		PreferenceManager.setDefaultValues(context,
				R.xml.cache_settings_preference, true);

		context.getSharedPreferences("maintenanceInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		context.getSharedPreferences("openSessionInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		context.getSharedPreferences("nisSessionInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		context.getSharedPreferences("uaMemberInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.clear().apply();
		context.getSharedPreferences("dialogInfo", Context.MODE_PRIVATE).edit()
				.clear().apply();
		context.getSharedPreferences("lastViewInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		context.getSharedPreferences("getMemberInfo", Context.MODE_PRIVATE)
				.edit().clear().apply();
		// The preferences object from MyptApplication is cleared as well.
		MyptApplication.getPreferences().edit().clear().apply();
	}

	public AuthPreferences getAccountInfo() {
		return new AuthPreferences(context.getSharedPreferences("accountInfo",
				Context.MODE_PRIVATE));
	}

	public String getDeviceUuid() {
		return context.getSharedPreferences("deviceUuid", Context.MODE_PRIVATE)
				.getString("deviceUuid", "");
	}

	public DialogPreferences getDialogInfo() {
		return new DialogPreferences(context.getSharedPreferences("dialogInfo",
				Context.MODE_PRIVATE));
	}

	/**
	 * Reads the file "getRefreshMData", the same file saveCheckSoftTokenEnable updates.
	 */
	public GetCheckSoftTokenEnable getCheckSoftTokenEnable() {
		return new GetCheckSoftTokenEnable(
				context.getSharedPreferences("getRefreshMData",
						Context.MODE_PRIVATE));
	}

	public GetMemberInfo getMemberInfo() {
		return new GetMemberInfo(context.getSharedPreferences("getMemberInfo",
				Context.MODE_PRIVATE));
	}

	public GetProfile getProfile() {
		return new GetProfile(context.getSharedPreferences("getProfileInfo",
				Context.MODE_PRIVATE));
	}

	public BrowseState getLastViewInfo() {
		return new BrowseState(context.getSharedPreferences("lastViewInfo",
				Context.MODE_PRIVATE));
	}

	public MaintenanceInfo getMaintenanceInfo() {
		return new MaintenanceInfo(context.getSharedPreferences(
				"maintenanceInfo", Context.MODE_PRIVATE));
	}

	public AuthSession getNisSession() {
		return new AuthSession(context, "nisSessionInfo");
	}

	public OpenSessionInfo getOpenSession() {
		return new OpenSessionInfo(context, "openSessionInfo");
	}

	public String getTermsVersion() {
		return context.getSharedPreferences("termsOfServiceVersion",
				Context.MODE_PRIVATE).getString("termsOfServiceVersion",
				"0.0.0");
	}

	public AccountInfo getUaMemberInfo() {
		return new AccountInfo(context, "uaMemberInfo");
	}

	public UserInfo getUserInfo() {
		return new UserInfo(context, "userInfo");
	}

	public AppSettings getAppSettings() {
		return new AppSettings(
				PreferenceManager.getDefaultSharedPreferences(context));
	}

	public String readDeviceUuid() {
		return context.getSharedPreferences("deviceUuid", Context.MODE_PRIVATE)
				.getString("deviceUuid", "");
	}

	/**
	 * Returns 0 when no code has been stored.
	 */
	public int getVersionCode() {
		return context.getSharedPreferences("versionCode", Context.MODE_PRIVATE)
				.getInt("versionCode", 0);
	}

	/**
	 * This is the same file that getAccountInfo reads and clearAllPreferences clears.
	 */
	public void saveAccountInfo(AuthPreferences data) {
		data.save(context.getSharedPreferences("accountInfo",
				Context.MODE_PRIVATE));
	}

	public void saveDeviceUuid(String uuid) {
		context.getSharedPreferences("deviceUuid", Context.MODE_PRIVATE).edit()
				.putString("deviceUuid", uuid).apply();
	}

	public void saveDialogInfo(DialogPreferences data) {
		data.save(context.getSharedPreferences("dialogInfo",
				Context.MODE_PRIVATE));
	}

	public void saveCheckSoftTokenEnable(GetCheckSoftTokenEnable data) {
		data.update(context.getSharedPreferences("getRefreshMData",
				Context.MODE_PRIVATE));
	}

	public void saveMemberInfo(GetMemberInfo data) {
		data.update(context.getSharedPreferences("getMemberInfo",
				Context.MODE_PRIVATE));
	}

	public void saveProfile(GetProfile data) {
		data.update(context.getSharedPreferences("getProfileInfo",
				Context.MODE_PRIVATE));
	}

	public void saveRefreshMdata(GetRefreshMdata data) {
		data.update(context.getSharedPreferences("getProfileInfo",
				Context.MODE_PRIVATE));
	}

	public void saveLastViewInfo(BrowseState data) {
		data.save(context.getSharedPreferences("lastViewInfo",
				Context.MODE_PRIVATE));
	}
}
