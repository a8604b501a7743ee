/*
 * Deletes stored session values and a preference entry, then a keystore key under one alias,
 * ignoring any keystore error.
 */
package com.drarafen.mais.nativeapp;

import android.content.Context;

import java.security.KeyStore;

final class SessionStore {
  private SessionStore() {}
  /** Removes credentials left by the former staff session. */
  static void removeLegacyStaffSession(Context context) {
    context.getSharedPreferences("mais_session", Context.MODE_PRIVATE).edit().remove("jwt").remove("username").remove("role").apply();
    context.getSharedPreferences("mais_preferences", Context.MODE_PRIVATE).edit().remove("listened").apply();
    try {
      // apply() writes in the background. Removing absent keys or a missing alias does nothing, so
      // repeat calls are harmless.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
      if (keyStore.containsAlias("mais.staff")) keyStore.deleteEntry("mais.staff");
    } catch (Exception ignored) { /* keystore unavailable; nothing to remove */ }
  }
}
