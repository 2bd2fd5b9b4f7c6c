package com.meldelix.sdk.mobileads.config;

import android.util.Log;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MediatorContext {

    public static final String LOG_TAG = MediatorContext.class.getSimpleName();
    public static final String APPLOVIN_SDK_KEY = "sdk_key";

    private MediatorType mMediatorType;
    private JSONObject mContextJSONObject;

    /**
     * Nests the key under the mediator type's string, giving {"<APPLOVIN string>": {"sdk_key":
     * sdkKey}}. Returns null on JSONException, so callers must check for null.
     */
    public static MediatorContext createAppLovinMediatorAsDefault(final String sdkKey) {
        try {
            JSONObject sdkJSON = new JSONObject();
            sdkJSON.put(APPLOVIN_SDK_KEY, sdkKey);
            JSONObject appLovinJSON = new JSONObject();
            appLovinJSON.put(MediatorType.APPLOVIN.toString(), sdkJSON);
            return new MediatorContext(MediatorType.APPLOVIN, appLovinJSON);
        }
        catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to create default Mediator Context", e);
            return null;
        }
        
    }

    /**
     * Creates an empty MediatorContext object
     */
    public MediatorContext() {

    }

    /**
     * Create a new MediatorContext with the mediatorType given
     * @param mediatorType MediatorType object
     * @param contextJSONObject JSONObject with Mediator information
     */
    public MediatorContext(MediatorType mediatorType, final JSONObject contextJSONObject) {
        mMediatorType = mediatorType;
        mContextJSONObject = contextJSONObject;
    }

    /**
     * Create a new MediatorContext with the mediatorType and the mediatorContext
     * @param mediatorTypeString The mediatorTypeString for the mediatorContext
     * @param mediatorContextJSONString The mediatorContext in a string format
     */
    public MediatorContext(String mediatorTypeString, String mediatorContextJSONString) {
        mMediatorType = MediatorType.findByStringValue(mediatorTypeString);

        // Invalid JSON is only logged, so mContextJSONObject stays null and getContextJSONObject
        // returns null.
        try {
            mContextJSONObject = new JSONObject(mediatorContextJSONString);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Error creating JSON from MediatorContext: " + e.getLocalizedMessage());
        }
    }

    /**
     * Gets the {@link MediatorType} for this {@link MediatorContext}
     * @return The {@link MediatorType} for this {@link MediatorContext}
     */
    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    /**
     * Sets the {@link MediatorType} for this {@link MediatorContext}
     * @param mediatorType The {@link MediatorType} for this {@link MediatorContext}
     */
    public void setMediatorType(MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }

    /**
     * Returns the stored object itself, so edits made through it change this context.
     */
    public JSONObject getContextJSONObject() {
        return mContextJSONObject;
    }

    public void setContextJSONObject(JSONObject contextJSONObject) {
        mContextJSONObject = contextJSONObject;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("mediatorType: ").append(mMediatorType).append(" mContextJSONObject: ").append(mContextJSONObject);

        return string.toString();
    }
}
