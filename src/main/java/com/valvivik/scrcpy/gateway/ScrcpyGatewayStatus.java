/*
 * Holds a mutable gateway state snapshot whose public fields callers fill in, and which toJson
 * serializes into a message of type cursorGatewayStatus. The defaults describe an idle, enabled
 * scrcpy_embedded runtime with no config and no native library.
 */
package com.valvivik.scrcpy.gateway;

import org.json.JSONObject;

public class ScrcpyGatewayStatus {
	public boolean configured;
	public boolean nativeAvailable;
	public boolean running;
	public boolean scrcpyAlive;
	public String runtimeType = "scrcpy_embedded";
	public String runtimeInstanceId = "";
	public String tvDeviceId = "";
	public long credentialVersion = 0;
	public String mqttConfigFingerprint = "";
	public String lastState = "idle";
	public String lastError = "";
	public long updatedAtMs;
	public boolean desiredEnabled = true;
	public boolean gatewayStopped;
	public boolean mqttConnectionReleased;
	public boolean configCleared;
	public boolean recoveryCleared;

	/**
	 * Copies every field under its own name, and a null requestId becomes an empty string. Any
	 * exception from put is swallowed, so the result may hold only the keys added before the
	 * failure.
	 */
	public JSONObject toJson(String requestId) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "cursorGatewayStatus");
			json.put("requestId", requestId == null ? "" : requestId);
			json.put("configured", configured);
			json.put("nativeAvailable", nativeAvailable);
			json.put("running", running);
			json.put("scrcpyAlive", scrcpyAlive);
			json.put("runtimeType", runtimeType);
			json.put("runtimeInstanceId", runtimeInstanceId);
			json.put("tvDeviceId", tvDeviceId);
			json.put("credentialVersion", credentialVersion);
			json.put("mqttConfigFingerprint", mqttConfigFingerprint);
			json.put("lastState", lastState);
			json.put("lastError", lastError);
			json.put("updatedAtMs", updatedAtMs);
			json.put("desiredEnabled", desiredEnabled);
			json.put("gatewayStopped", gatewayStopped);
			json.put("mqttConnectionReleased", mqttConnectionReleased);
			json.put("configCleared", configCleared);
			json.put("recoveryCleared", recoveryCleared);
		} catch (Exception ignored) {
		}
		return json;
	}
}
