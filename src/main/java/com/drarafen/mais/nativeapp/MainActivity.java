/*
 * Builds a scrolling content column above a four-tab bottom bar. Each route goes either to
 * NativePlatformScreens or to screens drawn here: the App settings and the "Sizden Gelenler"
 * submission form. route records what is shown and drives the back button and the redraw of the
 * form after sign-in. One single-thread worker runs network and file work, and its results come
 * back through runOnUiThread and are dropped once the activity is destroyed. Google sign-in
 * fetches a client id, lets the user pick an account and asks AccountManager for the ID token that
 * the form sends.
 */
package com.drarafen.mais.nativeapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the platform screens: bottom navigation, dialogs, Google sign-in, the App screen and the
 * direct updates.
 */
public final class MainActivity extends Activity implements NativePlatformScreens.Host {
    /**
     * Request codes for the account chooser and the MP3 picker. DirectAppUpdates uses 601, so
     * these stay clear of it.
     */
    static final int GOOGLE_ACCOUNT = 501;
    static final int SUBMISSION_PICK = 502;
    /**
     * Keyed by route name. Insertion order matches the order of the tab buttons in the bar.
     */
    private final Map<String, MotionButton> nav = new LinkedHashMap<>();
    /**
     * A single thread, so an MP3 copy, a submission and a client-id fetch run one after another; a
     * send queued behind a large copy waits for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ScrollView scroll; private LinearLayout content; private NativePlatformScreens screens; private AppUpdates updates;
    /**
     * googleIdToken is empty while signed out, and every check for sign-in tests for that.
     */
    private String route = "", googleClientId = "", googleIdToken = "";
    /**
     * The picked file and its name outlive navigation, so reopening the form shows the MP3 picked
     * earlier.
     */
    private File submissionFile; private String submissionName = ""; private TextView submissionLabel; private boolean submissionSpecial;
    private PlayIntegrityClient integrity;
    // Bumped by every new sign-in, cancel and sign-out, so an answer still pending is dropped.
    private int googleRequest;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs before any screen is built, so no screen sees the old session.
        SessionStore.removeLegacyStaffSession(this);
        LinearLayout root = Design.column(this); root.setBackgroundColor(Design.BG);
        scroll = new ScrollView(this); content = Design.column(this);
        content.setPadding(Design.dp(this, 22), Design.dp(this, 30), Design.dp(this, 22), Design.dp(this, 30));
        scroll.addView(content, new ScrollView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area take all the space the bar leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(Design.SURFACE); bar.setBaselineAligned(false);
        bar.setPadding(Design.dp(this, 8), Design.dp(this, 6), Design.dp(this, 8), Design.dp(this, 6));
        // Each row is route, label and glyph name.
        String[][] items = { { "discover", "Keşfet", "grid" }, { "music", "Müzik", "wave" }, { "profile", "Profil", "person" }, { "app", "Uygulama", "spark" } };
        for (String[] item : items) {
            MotionButton button = new MotionButton(this, item[1], MotionButton.Kind.NAV, item[2]);
            button.setOnClickListener(view -> navigate(item[0])); nav.put(item[0], button);
            bar.addView(button, new LinearLayout.LayoutParams(0, Design.dp(this, 64), 1));
        }
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        screens = new NativePlatformScreens(this, content, this);
        // The updater exists before the first navigate so onResume and onActivityResult can always
        // reach it. check(false) stays silent unless an update exists.
        updates = new DirectAppUpdates(this);
        navigate("discover");
        updates.check(false);
    }

    /**
     * Selects the tab whose key equals the route. Routes without a tab, such as "submission",
     * leave every tab unselected. Unhandled routes other than "app" leave the content empty.
     */
    @Override public void navigate(String next) {
        route = next;
        for (Map.Entry<String, MotionButton> item : nav.entrySet()) item.getValue().setSelected(item.getKey().equals(next));
        if (screens.handles(next)) screens.show(next);
        else { screens.leave(); content.removeAllViews(); if (next.equals("app")) appScreen(); }
        // Every route change starts at the top of the page.
        scroll.scrollTo(0, 0);
    }

    @Override public void message(String title, String body) { Design.dialog(this, title, body, "Tamam", null, false); }

    /**
     * The weekly or special "Sizden Gelenler" form. Empty fields, no MP3 or no consent are refused
     * here, before any request; a Google account comes first.
     */
    @Override public void submission(boolean special) {
        // route is set before the checks so back navigation and a finishing sign-in both see the
        // form as open.
        route = "submission"; submissionSpecial = special; screens.leave(); content.removeAllViews();
        content.addView(Design.kicker(this, "MAİS / SİZDEN GELENLER")); Design.gap(content, 14);
        content.addView(Design.text(this, special ? "Özel seçkiye\nbaşvur." : "Haftalık\nbaşvuru.", 36, Design.INK)); Design.gap(content, 12);
        content.addView(Design.text(this, "Parçan MAİS ekibine ulaşır. Başvuru için Google hesabın ve tek bir MP3 dosyası gerekir.", 14, Design.MUTED)); Design.gap(content, 14);
        // Without a token the form is replaced by a sign-in button. googleAccountPicked redraws
        // the form once a token arrives.
        if (googleIdToken.isEmpty()) {
            content.addView(Design.text(this, "Haftalık başvuruda Google hesabı gerekir.", 14, Design.ACCENT));
            button("Google ile giriş yap", true, this::googleSignIn); return;
        }
        // The second argument caps the text length through an InputFilter, including pasted text.
        EditText name = field("ADIN", 120), title = field("PARÇA ADI", 160), artist = field("SANATÇI", 120), note = field("NOTUN (İSTEĞE BAĞLI)", 1000);
        submissionLabel = Design.text(this, submissionFile == null ? "MP3 seçilmedi" : submissionName, 14, Design.MUTED); content.addView(submissionLabel);
        button("MP3 seç", false, () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/mpeg"), SUBMISSION_PICK));
        CheckBox consent = new CheckBox(this); consent.setText("Bu parçayı paylaşma hakkına sahibim ve MAİS'te yayınlanmasına izin veriyorum.");
        consent.setTextColor(Design.MUTED); consent.setTextSize(13); consent.setButtonTintList(ColorStateList.valueOf(Design.ACCENT)); content.addView(consent);
        // A one-element holder lets the click action pass the button that is still being created,
        // so send can mark it busy.
        MotionButton[] send = new MotionButton[1];
        // Field values are read and trimmed at tap time, so text that is only spaces counts as
        // empty.
        send[0] = button("Başvuruyu gönder", true, () -> send(special, name.getText().toString().trim(), title.getText().toString().trim(), artist.getText().toString().trim(), note.getText().toString().trim(), consent.isChecked(), send[0]));
    }

    private EditText field(String label, int limit) {
        content.addView(Design.text(this, label, 12, Design.MUTED)); Design.gap(content, 8);
        EditText field = new EditText(this); field.setTextColor(Design.INK); field.setTextSize(15); field.setTypeface(Design.font(this, "Body"));
        field.setPadding(Design.dp(this, 14), Design.dp(this, 12), Design.dp(this, 14), Design.dp(this, 12)); field.setBackground(Design.surface(this, Design.FIELD, Design.LINE, 12));
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) }); content.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); Design.gap(content, 16); return field;
    }

    /** Copies the picked MP3 into the cache: one .mp3, not empty, at most 50 MB. */
    private void submissionPicked(int result, Intent data) {
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        worker.execute(() -> {
            // Every pick writes to the same cache file, so a new pick overwrites the previous
            // copy.
            File target = new File(getCacheDir(), "submission.mp3"); String problem = null, name = "";
            try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                // With no readable display name the name stays empty and fails the .mp3 test.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                if (!name.toLowerCase(Locale.ROOT).endsWith(".mp3")) problem = "Tek bir MP3 dosyası seç.";
                else try (InputStream input = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("No stream");
                    byte[] buffer = new byte[65536]; long copied = 0; int read;
                    // The limit is 50 × 1024 × 1024 bytes. It is tested before each write, so a
                    // file one chunk past it stops the loop and the partial copy is deleted on the
                    // UI thread.
                    while (problem == null && (read = input.read(buffer)) != -1) { copied += read; if (copied > 52_428_800L) problem = "MP3 en fazla 50 MB olabilir."; else output.write(buffer, 0, read); }
                    // A stream that ends at once gives copied 0 and is refused.
                    if (problem == null && copied == 0) problem = "Boş dosya seçilemez.";
                }
            } catch (Exception error) { problem = "Dosya okunamadı. Tekrar deneyebilirsin."; }
            String finalProblem = problem, finalName = name;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // A failed pick also drops an earlier accepted file, because that file's content
                // was just overwritten.
                if (finalProblem != null) { target.delete(); submissionFile = null; message("MP3 seçilemedi", finalProblem); }
                else { submissionFile = target; submissionName = finalName; }
                // The label exists only once the form has been drawn with a token.
                if (submissionLabel != null) submissionLabel.setText(submissionFile == null ? "MP3 seçilmedi" : submissionName);
            });
        });
    }

    /**
     * The checks run in a fixed order, so the user sees one missing item at a time: the text
     * fields, then the file, then consent.
     */
    private void send(boolean special, String name, String title, String artist, String note, boolean consent, MotionButton button) {
        if (name.isEmpty() || title.isEmpty() || artist.isEmpty()) { message("Başvuruyu tamamla", "Adını, parça adını ve sanatçıyı ekle."); return; }
        if (submissionFile == null) { message("Başvuruyu tamamla", "Tek bir MP3 dosyası seç."); return; }
        if (!consent) { message("Yayın iznini onayla", "Parçayı paylaşma hakkına sahip olduğunu onaylamalısın."); return; }
        // Created on first send and reused for later ones.
        if (integrity == null) integrity = new PlayIntegrityClient(this);
        // These values are captured now, so a new pick or a sign-out during the request does not
        // change what is sent.
        File file = submissionFile; String fileName = submissionName, idToken = googleIdToken; PlayIntegrityClient client = integrity;
        button.busy(true);
        worker.execute(() -> {
            String resultTitle, resultBody;
            try {
                // The health answer supplies the integrity settings used for the warm-up and the
                // attach step.
                NativeIntegrity.Config config = NativeIntegrity.Config.from(MaisApi.health());
                client.warmUp(config);
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("name", name); fields.put("title", title); fields.put("artist", artist); fields.put("note", note);
                fields.put("special", String.valueOf(special)); fields.put("googleIdToken", idToken);
                // The SHA-256 of the whole MP3 is passed in hex to NativeIntegrity.attach together
                // with the form fields.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
                NativeIntegrity.attach(fields, config, DirectUpdateClient.hex(digest.digest()), client);
                JSONObject answer = MaisApi.submit(fields, file, fileName);
                resultTitle = "Başvurun alındı"; resultBody = answer.optString("message", "Parçan MAİS ekibine ulaştı.");
            } catch (MaisApi.ApiException error) { resultTitle = "Başvuru gönderilemedi"; resultBody = error.getMessage(); }
            catch (Exception error) { resultTitle = "Başvuru gönderilemedi"; resultBody = "Bağlantını kontrol edip tekrar deneyebilirsin."; }
            String shownTitle = resultTitle, shownBody = resultBody;
            // The busy state is reset only while the activity is alive.
            runOnUiThread(() -> { if (isDestroyed()) return; button.busy(false); message(shownTitle, shownBody); });
        });
    }

    /**
     * The look and the icon are chosen from the label text. Every button is full width and 54dp
     * tall.
     */
    private MotionButton button(String label, boolean primary, Runnable action) {
        MotionButton button = new MotionButton(this, label, MotionButton.kind(label, primary), MotionButton.icon(label));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Design.dp(this, 54)); params.setMargins(0, Design.dp(this, 10), 0, Design.dp(this, 2));
        content.addView(button, params); return button;
    }

    private void appScreen() {
        content.addView(Design.kicker(this, "MAİS / UYGULAMA")); Design.gap(content, 14);
        content.addView(Design.text(this, "Uygulama\nayarları.", 36, Design.INK)); Design.gap(content, 18);
        // reduce_motion is written as soon as the box changes. AppTest shows that Design.motion
        // reads it.
        SharedPreferences visual = getSharedPreferences("mais_visual", MODE_PRIVATE);
        CheckBox reduce = new CheckBox(this); reduce.setText("Hareketi azalt"); reduce.setTextColor(Design.MUTED); reduce.setTextSize(14);
        reduce.setButtonTintList(ColorStateList.valueOf(Design.ACCENT)); reduce.setChecked(visual.getBoolean("reduce_motion", false));
        reduce.setOnCheckedChangeListener((view, checked) -> visual.edit().putBoolean("reduce_motion", checked).apply());
        content.addView(reduce);
        button("Gizlilik politikası", false, () -> rawText("Gizlilik politikası", R.raw.privacy));
        button("Kullanım şartları", false, () -> rawText("Kullanım şartları", R.raw.terms));
        // A manual check also reports when the app is already up to date.
        button("Güncellemeleri kontrol et", false, () -> updates.check(true));
        Design.gap(content, 18); content.addView(Design.text(this, "Sürüm " + BuildConfig.VERSION_NAME, 12, Design.MUTED));
    }

    private void rawText(String title, int resource) {
        // The text is read up to 64 KB. A read failure shows a short error in the same dialog.
        try { message(title, PlatformApi.read(getResources().openRawResource(resource), 64 * 1024)); }
        catch (IOException error) { message(title, "Metin açılamadı."); }
    }

    @Override public String googleIdToken() { return googleIdToken; }

    @Override public void googleSignIn() {
        // Each start bumps the counter. A result that finds the counter moved on belongs to an
        // older attempt and is ignored.
        int request = ++googleRequest;
        worker.execute(() -> {
            try {
                String clientId = new PlatformApi().get("/api/mobile/config").getString("googleClientId");
                // An empty client id is treated as a failure, because the token request needs it.
                if (clientId.isEmpty()) throw new IOException("No client id");
                runOnUiThread(() -> {
                    if (request != googleRequest || isDestroyed()) return; googleClientId = clientId;
                    // The chooser offers only Google accounts.
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null), GOOGLE_ACCOUNT);
                });
            } catch (Exception error) { runOnUiThread(() -> { if (request == googleRequest && !isDestroyed()) screens.authenticationFailed("Google girişi başlatılamadı. Bağlantını kontrol edip tekrar dene."); }); }
        });
    }

    private void googleAccountPicked(int result, Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // A closed chooser or one without an account only ends the busy state.
        if (result != RESULT_OK || name == null) { screens.googleSignInBusy(false); return; }
        // The counter is captured here, so a cancel or sign-out while the token is fetched makes
        // the answer a no-op.
        int request = googleRequest; String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        // A null handler delivers the answer on the main thread. The ID token stays in memory only.
        AccountManager.get(this).getAuthToken(new Account(name, type == null ? "com.google" : type), "audience:server:client_id:" + googleClientId, null, this, future -> {
            // Superseded or late answers are dropped before the token is touched.
            if (request != googleRequest || isDestroyed()) return;
            try {
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null || token.isEmpty()) throw new IOException("No token");
                googleIdToken = token; screens.connectGoogle();
                // The submission form stays open; the exchange above still signs the platform in.
                if (route.equals("submission")) submission(submissionSpecial);
            } catch (OperationCanceledException cancelled) { screens.googleSignInBusy(false); }
            catch (Exception error) { screens.authenticationFailed("Google hesabından kimlik alınamadı. Tekrar deneyebilirsin."); }
        }, null);
    }

    /**
     * Nothing is aborted. The bump only makes answers still in flight drop out.
     */
    @Override public void cancelGoogleSignIn() { googleRequest++; }

    @Override public void signOut() {
        // The token is invalidated in the account cache so the next sign-in does not reuse it.
        if (!googleIdToken.isEmpty()) AccountManager.get(this).invalidateAuthToken("com.google", googleIdToken);
        googleIdToken = ""; googleRequest++; screens.clearSession(); navigate("profile");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform screens get the first chance. Results left unclaimed fall through to the
        // account pick, the MP3 pick and finally the updater.
        if (screens.activityResult(requestCode, resultCode, data)) return;
        if (requestCode == GOOGLE_ACCOUNT) googleAccountPicked(resultCode, data);
        else if (requestCode == SUBMISSION_PICK) submissionPicked(resultCode, data);
        else updates.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (screens.back()) return;
        // Back from any other route goes to discover first. Only discover leaves the activity.
        if (!route.equals("discover")) { navigate("discover"); return; }
        super.onBackPressed();
    }

    @Override protected void onResume() { super.onResume(); screens.onResume(); updates.onResume(); }
    @Override protected void onPause() { screens.onPause(); super.onPause(); }
    /**
     * Screens and updates shut down before the worker is interrupted, and super runs last.
     */
    @Override protected void onDestroy() { screens.onDestroy(); updates.onDestroy(); worker.shutdownNow(); super.onDestroy(); }
}
