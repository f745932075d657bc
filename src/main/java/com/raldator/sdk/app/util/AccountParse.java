/*
 * Converts the saved-accounts list to JSON array text and back. Each Account becomes an object
 * with the keys token, account and userid, and list order is kept both ways.
 */
package com.raldator.sdk.app.util;

import com.raldator.sdk.app.model.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The saved-accounts list as JSON array text and back, in the same order (the latest login is last).
 */
public class AccountParse {

    public static String listToString(ArrayList<Account> list) {
        JSONArray array = new JSONArray();
        try {
            for (Account account : list) {
                // Each field is put under the same key that stringToList reads back.
                array.put(new JSONObject().put("token", account.getToken())
                        .put("account", account.getAccount()).put("userid", account.getUserid()));
            }
        } catch (JSONException e) {
            // If building an element fails, the elements added so far are still returned.
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Text that is not such an array gives an empty list.
     */
    public static ArrayList<Account> stringToList(String text) {
        ArrayList<Account> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                // When an element is not an object, getJSONObject throws, and the list keeps only
                // the accounts read before that element.
                JSONObject object = array.getJSONObject(i);
                // optString turns a missing field into "" rather than failing.
                list.add(new Account(object.optString("token"), object.optString("account"), object.optString("userid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
