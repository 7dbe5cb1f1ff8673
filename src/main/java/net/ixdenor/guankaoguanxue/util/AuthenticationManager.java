/*
 * Keeps the user's session in the profile shared preferences: token, expiry, profile fields, VIP
 * flag and an anonymous flag. One lazily created instance shares a static preferences handle,
 * which the first context given to newInstance opens. signIn writes only the fields that are not
 * null. signOut clears everything and stores the old token again as an anonymous session. Readers
 * return a default when a key is absent.
 */
package net.ixdenor.guankaoguanxue.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AuthenticationManager {
  /**
   * Built on the first newInstance call; contexts passed later are ignored.
   */
  private static AuthenticationManager instance;
  public static SharedPreferences preferences;

  private AuthenticationManager() {
  }

  private AuthenticationManager(Context context) {
    preferences = context.getSharedPreferences(AppUtil.SHARED_PREFERENCES_PROFILE, Context.MODE_PRIVATE);
  }

  public static AuthenticationManager newInstance(Context context) {
    if (instance == null) {
      instance = new AuthenticationManager(context);
    }
    return instance;
  }

  /**
   * True when the token is non-empty and "expires" is unset (0) or not yet past, in epoch
   * milliseconds. With expires 1000 and now 2000 it returns false.
   */
  public boolean isAuthenticated() {
    return !preferences.getString("token", "").equals("")
        && (
            preferences.getLong("expires", 0L) == 0L
                ||  preferences.getLong("expires", 0L) >= new Date().getTime()
        );
  }

  /**
   * Stores the token with isVip false and isAnonymous true, and leaves the other keys untouched.
   */
  public void signIn(String token) {
    signIn(token, null, null, null, null, false, null, true);
  }

  /**
   * A full sign-in; it marks the session as not anonymous.
   */
  public void signIn(String token, Date expires, String username, String displayName, String avatar, Boolean isVip, String expireDate) {
    this.signIn(token, expires, username, displayName, avatar, isVip, expireDate, false);
  }

  /**
   * A null argument leaves that key's previous value in place; only the token is always written.
   */
  private void signIn(String token, Date expires, String username, String displayName, String avatar, Boolean isVip, String expireDate, Boolean isAnonymous) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("token", token);
    if (expires != null) {
      editor.putLong("expires", expires.getTime());
    }
    if (username != null) {
      editor.putString("username", username);
    }
    if (displayName != null) {
      editor.putString("displayName", displayName);
    }
    if (avatar != null) {
      editor.putString("avatar", avatar);
    }
    if (isVip != null) {
      editor.putBoolean("isVip", isVip);
    }
    if (expireDate != null) {
      editor.putString("expireDate", expireDate);
    }
    if (isAnonymous != null) {
      editor.putBoolean("isAnonymous", isAnonymous);
    }
    // commit writes synchronously, so a read right after this sees the new values.
    editor.commit();
  }

  /**
   * The token is read before clear. After this call the store holds only the token, isVip false
   * and isAnonymous true, with no expiry. A non-empty token therefore still passes
   * isAuthenticated.
   */
  public void signOut() {
    String token = getToken();
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();
    signIn(token);
  }

  public boolean isAnonymous() {
    // Defaults to true when no sign-in was ever stored.
    return preferences.getBoolean("isAnonymous", true);
  }

  public boolean isVip() {
    return preferences.getBoolean("isVip", false);
  }

  public void setVip(boolean isVip) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("isVip", isVip);
    editor.commit();
  }

  public String getToken() {
    return preferences.getString("token", "");
  }

  public String getUserName() {
    return preferences.getString("username", "");
  }

  public String getAvatar() {
    return preferences.getString("avatar", "");
  }

  public String getDisplayName() {
    return preferences.getString("displayName", "");
  }

  public String getExpireDate() {
    return preferences.getString("expireDate", "");
  }

  public void setExpireDate(String expireDate) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("expireDate", expireDate);
    editor.commit();
  }
}
