/*
 * Holds app and device details through getter and setter pairs with no checks or derived values:
 * name, model, software version, API level, device UUID, screen height, dpi and time zone. Unset
 * strings and the UUID stay null, and the ints stay 0.
 */
package ru.valsatro.achess.net;

import java.util.TimeZone;
import java.util.UUID;

public class UserData {

	private String appName;
	private String model;
	private String softVer;
	private int api;
	private UUID deviceId;
	private int height;
	private int dpi;
	/**
	 * Filled from the JVM default zone at construction, unlike the other fields, which start
	 * empty; only setTimeZone replaces it.
	 */
	private TimeZone tz = TimeZone.getDefault();
	
	public UserData () {}
	public int getApi() {
		return api;
	}
	public String getAppName() {
		return appName;
	}
	public int getDpi() {
		return dpi;
	}
	public int getHeight() {
		return height;
	}
	public String getModel() {
		return model;
	}
	public String getSoftVer() {
		return softVer;
	}
	
	public TimeZone getTimeZone() {
		return tz;
	}
	public UUID getUUID() {
		return deviceId;
	}
	public void setApi(int api) {
		this.api = api;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setSoftVer(String softVer) {
		this.softVer = softVer;
	}
	
	public void setTimeZone(TimeZone tz) {
		this.tz = tz;
	}
	public void setUUID(UUID uuid) {
		this.deviceId = uuid;
	}
	
}
