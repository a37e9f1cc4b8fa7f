/*
 * Base of every ad provider. A provider is built by its Factory (found by AdSystem.CreateProvider
 * through reflection), belongs to the ad system instance that exists when it is built, and hears
 * the activity's lifecycle through the empty hooks below.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Provider {
    public interface Factory {
        Provider Build(Map<Integer, Object> keyValuePairs, int id);
    }

    private final String name;
    private final AdSystem adSystem;

    protected Provider(String name) {
        this.name = name;
        this.adSystem = AdSystem.GetInstance();
    }

    public String GetName() {
        return name;
    }

    public AdSystem GetAdSystem() {
        return adSystem;
    }

    /**
     * Writes the provider's report into context (a fresh object when it is null) and returns it.
     */
    public abstract JSONObject GetParameters(JSONObject context);

    protected abstract void OnDeviceIdGenerated(String id);

    /**
     * Writes the ad-system modules this provider serves under "Connected modules".
     */
    protected void WriteConnectedModulesToJson(JSONObject context) {
        JSONArray modules = new JSONArray();
        if (this instanceof IVideoService) {
            modules.put("Video");
        }
        Utils.JSONPut(context, "Connected modules", modules);
    }

    /**
     * Empty lifecycle hooks, so a provider overrides only what it needs.
     */
    public void OnCreate(Activity activity, Bundle savedInstanceState) {
    }
    public void OnStart(Activity activity) {
    }
    public void OnResume(Activity activity) {
    }
    public void OnPause(Activity activity) {
    }
    public void OnStop(Activity activity) {
    }
    public void OnDestroy(Activity activity) {
    }
    public void OnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
