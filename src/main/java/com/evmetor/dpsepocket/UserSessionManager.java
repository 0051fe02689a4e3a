/*
 * Keeps the login flag and the user's details in a private SharedPreferences file that every
 * screen reads through its own instance. createUserLoginSession sets the flag and six values in
 * one commit, getUserDetails and isUserLoggedIn read them back, and logoutUser wipes the file and
 * returns to Login; instances built with the same file name share the stored data.
 */
package com.evmetor.dpsepocket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class UserSessionManager {

    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREFER_NAME = "myFencePref" ;
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    public static final String KEY_ID = "id";
    public static final String KEY_rollno = "rollno";
    public static final String KEY_LUID = "luid";
    public static final String KEY_NAME = "name";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_MACHINE_CODE = "machine";

    SharedPreferences pref;
    /**
     * One editor is reused for every write; commit writes synchronously.
     */
    SharedPreferences.Editor editor;

    public UserSessionManager(Context context)
    {
        this._context = context;

        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createUserLoginSession(String id, String rollno, String username,  String machine,  String luid,  String number)
    {
        editor.putBoolean(IS_USER_LOGIN, true);

        editor.putString(KEY_ID, id);
        editor.putString(KEY_rollno, rollno);
        editor.putString(KEY_NAME, username);
        editor.putString(KEY_MACHINE_CODE, machine);
        editor.putString(KEY_LUID, luid);
        editor.putString(KEY_PHONE, number);
        editor.commit();
    }

    /**
     * Starts Login and returns true when no one is logged in; otherwise starts Home and returns
     * false.
     */
    public boolean checkLogin()
    {
        if(!this.isUserLoggedIn())
        {

            Intent i = new Intent(_context, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets the start work from a non-Activity context such as the application
            // context, and CLEAR_TASK removes the screens already in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);


            _context.startActivity(i);

            return true;
        }
        else{

            Intent i = new Intent(_context, Home.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces the CLEAR_TOP added just above, so this intent carries only
            // CLEAR_TASK and NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }
        return false;
    }

    public HashMap<String, String> getUserDetails()
    {
        HashMap<String, String> user = new HashMap<String, String>();

        // A key never written, or wiped by logout, comes back as a null entry.
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_rollno, pref.getString(KEY_rollno, null));
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_MACHINE_CODE, pref.getString(KEY_MACHINE_CODE, null));
        user.put(KEY_LUID, pref.getString(KEY_LUID, null));
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        return user;
    }

    public void logoutUser()
    {
        // clear also removes the logged-in flag, so isUserLoggedIn returns false afterwards.
        editor.clear();
        editor.commit();
        Intent i = new Intent(_context, Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }

    public boolean isUserLoggedIn()
    {
        return pref.getBoolean(IS_USER_LOGIN, false);
    }
}
