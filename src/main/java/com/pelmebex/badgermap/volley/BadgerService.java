package com.pelmebex.badgermap.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.Map;

/**
 * Requests that fill local state without a screen waiting for them.
 */
public class BadgerService {

    /**
     * Fetches the user's permissions and stores them in the STORE_PROFILE preferences: the
     * account-level map ({"create":true,"edit":true,"delete":true}) through
     * BadgerPreferences.setAccountPermissions, read by CommonFunctions.checkUserAccountPermission,
     * and the field-level map (field name to {"view","create","edit"}) through
     * BadgerPreferences.setFieldLevelAccountPermissions, read by CreateAccountActivity.
     * On an error the maps stored before are kept.
     */
    public static void getSeparateAccountPermissions(final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        VolleyUtils.GET_METHOD_JSON(appContext, "https://api.example/api/2/permissions/", new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@BadgerService", "getSeparateAccountPermissions: " + message);
            }

            @Override
            public void onResponse(Object response) {
                Map<String, Map<String, Object>> permissions = new Gson().fromJson(response.toString(),
                        new TypeToken<Map<String, Map<String, Object>>>() {
                        }.getType());
                if (permissions.get("account") != null) {
                    BadgerPreferences.setAccountPermissions(appContext, permissions.get("account"));
                }
                if (permissions.get("fields") != null) {
                    BadgerPreferences.setFieldLevelAccountPermissions(appContext, permissions.get("fields"));
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
}
