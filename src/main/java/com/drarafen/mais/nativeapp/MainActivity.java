package com.drarafen.mais.nativeapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the platform screens: bottom navigation, dialogs, Google sign-in, the App screen and the
 * direct updates.
 */
public final class MainActivity extends Activity implements NativePlatformScreens.Host {
    static final int GOOGLE_ACCOUNT = 501;
    private final Map<String, MotionButton> nav = new LinkedHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ScrollView scroll; private LinearLayout content; private NativePlatformScreens screens; private AppUpdates updates;
    private String route = "", googleClientId = "", googleIdToken = "";
    // Bumped by every new sign-in, cancel and sign-out, so an answer still pending is dropped.
    private int googleRequest;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SessionStore.removeLegacyStaffSession(this);
        LinearLayout root = Design.column(this); root.setBackgroundColor(Design.BG);
        scroll = new ScrollView(this); content = Design.column(this);
        content.setPadding(Design.dp(this, 22), Design.dp(this, 30), Design.dp(this, 22), Design.dp(this, 30));
        scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(Design.SURFACE); bar.setBaselineAligned(false);
        bar.setPadding(Design.dp(this, 8), Design.dp(this, 6), Design.dp(this, 8), Design.dp(this, 6));
        String[][] items = { { "discover", "Keşfet", "grid" }, { "music", "Müzik", "wave" }, { "profile", "Profil", "person" }, { "app", "Uygulama", "spark" } };
        for (String[] item : items) {
            MotionButton button = new MotionButton(this, item[1], MotionButton.Kind.NAV, item[2]);
            button.setOnClickListener(view -> navigate(item[0])); nav.put(item[0], button);
            bar.addView(button, new LinearLayout.LayoutParams(0, Design.dp(this, 64), 1));
        }
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        screens = new NativePlatformScreens(this, content, this);
        updates = new DirectAppUpdates(this);
        navigate("discover");
        updates.check(false);
    }

    @Override public void navigate(String next) {
        route = next;
        for (Map.Entry<String, MotionButton> item : nav.entrySet()) item.getValue().setSelected(item.getKey().equals(next));
        if (screens.handles(next)) screens.show(next);
        else { screens.leave(); content.removeAllViews(); if (next.equals("app")) appScreen(); }
        scroll.scrollTo(0, 0);
    }

    @Override public void message(String title, String body) { Design.dialog(this, title, body, "Tamam", null, false); }

    @Override public void submission(boolean special) { message("Başvuru", "Başvuru formu henüz hazır değil."); }

    private MotionButton button(String label, boolean primary, Runnable action) {
        MotionButton button = new MotionButton(this, label, MotionButton.kind(label, primary), MotionButton.icon(label));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Design.dp(this, 54)); params.setMargins(0, Design.dp(this, 10), 0, Design.dp(this, 2));
        content.addView(button, params); return button;
    }

    private void appScreen() {
        content.addView(Design.kicker(this, "MAİS / UYGULAMA")); Design.gap(content, 14);
        content.addView(Design.text(this, "Uygulama\nayarları.", 36, Design.INK)); Design.gap(content, 18);
        SharedPreferences visual = getSharedPreferences("mais_visual", MODE_PRIVATE);
        CheckBox reduce = new CheckBox(this); reduce.setText("Hareketi azalt"); reduce.setTextColor(Design.MUTED); reduce.setTextSize(14);
        reduce.setButtonTintList(ColorStateList.valueOf(Design.ACCENT)); reduce.setChecked(visual.getBoolean("reduce_motion", false));
        reduce.setOnCheckedChangeListener((view, checked) -> visual.edit().putBoolean("reduce_motion", checked).apply());
        content.addView(reduce);
        button("Gizlilik politikası", false, () -> rawText("Gizlilik politikası", R.raw.privacy));
        button("Kullanım şartları", false, () -> rawText("Kullanım şartları", R.raw.terms));
        button("Güncellemeleri kontrol et", false, () -> updates.check(true));
        Design.gap(content, 18); content.addView(Design.text(this, "Sürüm " + BuildConfig.VERSION_NAME, 12, Design.MUTED));
    }

    private void rawText(String title, int resource) {
        try { message(title, PlatformApi.read(getResources().openRawResource(resource), 64 * 1024)); }
        catch (IOException error) { message(title, "Metin açılamadı."); }
    }

    @Override public String googleIdToken() { return googleIdToken; }

    @Override public void googleSignIn() {
        int request = ++googleRequest;
        worker.execute(() -> {
            try {
                String clientId = new PlatformApi().get("/api/mobile/config").getString("googleClientId");
                if (clientId.isEmpty()) throw new IOException("No client id");
                runOnUiThread(() -> {
                    if (request != googleRequest || isDestroyed()) return; googleClientId = clientId;
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null), GOOGLE_ACCOUNT);
                });
            } catch (Exception error) { runOnUiThread(() -> { if (request == googleRequest && !isDestroyed()) screens.authenticationFailed("Google girişi başlatılamadı. Bağlantını kontrol edip tekrar dene."); }); }
        });
    }

    private void googleAccountPicked(int result, Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (result != RESULT_OK || name == null) { screens.googleSignInBusy(false); return; }
        int request = googleRequest; String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        // A null handler delivers the answer on the main thread. The ID token stays in memory only.
        AccountManager.get(this).getAuthToken(new Account(name, type == null ? "com.google" : type), "audience:server:client_id:" + googleClientId, null, this, future -> {
            if (request != googleRequest || isDestroyed()) return;
            try {
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null || token.isEmpty()) throw new IOException("No token");
                googleIdToken = token; screens.connectGoogle();
            } catch (OperationCanceledException cancelled) { screens.googleSignInBusy(false); }
            catch (Exception error) { screens.authenticationFailed("Google hesabından kimlik alınamadı. Tekrar deneyebilirsin."); }
        }, null);
    }

    @Override public void cancelGoogleSignIn() { googleRequest++; }

    @Override public void signOut() {
        if (!googleIdToken.isEmpty()) AccountManager.get(this).invalidateAuthToken("com.google", googleIdToken);
        googleIdToken = ""; googleRequest++; screens.clearSession(); navigate("profile");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (screens.activityResult(requestCode, resultCode, data)) return;
        if (requestCode == GOOGLE_ACCOUNT) googleAccountPicked(resultCode, data);
        else updates.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (screens.back()) return;
        if (!route.equals("discover")) { navigate("discover"); return; }
        super.onBackPressed();
    }

    @Override protected void onResume() { super.onResume(); screens.onResume(); updates.onResume(); }
    @Override protected void onPause() { screens.onPause(); super.onPause(); }
    @Override protected void onDestroy() { screens.onDestroy(); updates.onDestroy(); worker.shutdownNow(); super.onDestroy(); }
}
