/*
 * Builds the discover, music room and profile screens into one host-supplied LinearLayout and
 * drives them against a remote platform API. show, beginSubscreen and accountSubscreen clear the
 * layout, bump screenGeneration and stop polling or playback before drawing. Network work runs on
 * background executors, and results come back to the main looper, where they are dropped if the
 * session generation, the screen generation or the token changed meanwhile. Radio playback,
 * listening heartbeats and chat polling depend on onResume and onPause toggling resumed, and
 * onDestroy shuts both executors down. Upload drafts survive screen switches through
 * rememberUpload and are cleared together with the session.
 */
package com.drarafen.mais.nativeapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlatformScreens {
    /**
     * Request codes that pick passes to startActivityForResult; activityResult returns false for
     * any other code so the host can route that result elsewhere.
     */
    static final int AUDIO_PICK = 401;
    static final int COVER_PICK = 402;
    /**
     * Callbacks into the owning activity. connectGoogle treats an empty googleIdToken as "no
     * credential yet" and calls googleSignIn. cancelGoogleSignIn has an empty default, so hosts
     * without a cancellable flow need not implement it.
     */
    interface Host { void navigate(String route); void message(String title, String body); void submission(boolean special); String googleIdToken(); void signOut(); default void cancelGoogleSignIn() { } void googleSignIn(); }
    /**
     * Performs the actual file transfer. uploadedKey calls it with the signed address and the
     * content type returned by the reservation request, not with the locally guessed type.
     */
    interface UploadTransport { void upload(String address, File file, String contentType) throws Exception; }
    /**
     * Its message is meant for the user: safeError returns it unchanged, while other exception
     * texts are replaced with fixed wording.
     */
    private static final class UserInputException extends IllegalArgumentException { UserInputException(String value) { super(value); } }
    /**
     * Snapshot of a finished transfer, used so a retried submitUpload can reuse the storage key
     * instead of sending the file again.
     */
    private static final class CompletedUpload {
        final File file; final long size; final long modified; final String owner; final String key;
        CompletedUpload(File file, String owner, String key) { this.file = file; this.size = file.length(); this.modified = file.lastModified(); this.owner = owner; this.key = key; }
        /**
         * File is compared by reference, so a newly picked file never matches even if it has the
         * same path. Size and modification time must also be unchanged, and the account must be
         * the same one.
         */
        boolean matches(File other, String currentOwner) { return file == other && size == other.length() && modified == other.lastModified() && owner.equals(currentOwner); }
    }

    /**
     * The executor has two worker threads, so a poll and a user request can run side by side.
     * destroyed is volatile because worker lambdas read it before they publish results.
     */
    private final Activity activity; private final LinearLayout content; private final Host host;
    private final PlatformApi api; private final UploadTransport uploadTransport; private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper()); private volatile boolean destroyed; private boolean resumed;
    /**
     * Last top-level screen passed to show. pollRadio runs only while it equals "music", and leave
     * resets it to empty so polling stops.
     */
    private String route = "";
    /**
     * Receives the token captured when request was called, or an empty string for unauthenticated
     * calls, so a later sign-out cannot change the token mid-request.
     */
    private interface Task { Object run(String token) throws Exception; }
    private interface Success { void accept(Object value) throws Exception; }
    /**
     * While busy is true, every button built by button() ignores taps. expiresAt is epoch
     * milliseconds, and me holds the signed-in user object returned by the server.
     */
    private boolean busy; private volatile String session = ""; private long expiresAt; private JSONObject me = new JSONObject();
    private boolean googleLaunching, googleExchangeBusy; private MotionButton googleLoginButton;

    /**
     * The shorter constructors fill in a default PlatformApi and PlatformApi::upload as the
     * transport.
     */
    NativePlatformScreens(Activity activity, LinearLayout content, Host host) { this(activity, content, host, new PlatformApi()); }
    NativePlatformScreens(Activity activity, LinearLayout content, Host host, PlatformApi api) { this(activity, content, host, api, PlatformApi::upload); }
    NativePlatformScreens(Activity activity, LinearLayout content, Host host, PlatformApi api, UploadTransport uploadTransport) { this.activity = activity; this.content = content; this.host = host; this.api = api; this.uploadTransport = uploadTransport; }
    boolean busy() { return busy; }
    /**
     * True while a file is picked, a draft was remembered, or the upload form is currently
     * attached and on screen.
     */
    boolean hasDraft() { return audioFile != null || coverFile != null || !uploadDraft.isEmpty() || uploadTitle != null && uploadTitle.isAttachedToWindow(); }
    /**
     * Only sub-screens consume Back: the current top-level route is redrawn. Top-level screens
     * return false so the host handles Back.
     */
    boolean back() { if (subScreen) { show(route); return true; } return false; }
    /**
     * Same teardown as show without drawing anything. The upload draft is saved first, and bumping
     * screenGeneration drops any pending results.
     */
    void leave() { rememberUpload(); screenGeneration++; route = ""; chatMessages = radioLyrics = radioProgress = radioArtist = radioTitle = null; radioButton = null; main.removeCallbacks(poll); main.removeCallbacks(chatPoll); wantsAudio = false; releasePlayer(); }
    boolean handles(String value) { return value.equals("discover") || value.equals("music") || value.equals("profile"); }

    void show(String screen) {
        // rememberUpload has to run before removeAllViews, because it reads the form only while
        // uploadTitle is still attached to the window.
        rememberUpload(); subScreen = false; screenGeneration++;
        route = screen; content.removeAllViews(); chatMessages = radioLyrics = radioProgress = radioArtist = radioTitle = null; radioButton = null;
        main.removeCallbacks(poll); main.removeCallbacks(chatPoll);
        // Returning to the music screen keeps wantsAudio and any running radio player, so playback
        // continues while the screen is rebuilt. Every other route stops all audio.
        if (!screen.equals("music")) { wantsAudio = false; releasePlayer(); }
        // Any route other than discover and music draws the profile screen.
        if (screen.equals("discover")) discover(); else if (screen.equals("music")) music(); else profile();
    }

    private int dp(int value) { return Design.dp(activity, value); }
    private TextView text(String value, int size, int color) { return Design.text(activity, value, size, color); }
    private void gap(LinearLayout layout, int value) { Design.gap(layout, value); }
    private void heading(String eyebrow, String title, String body) {
        content.addView(Design.kicker(activity, eyebrow));
        gap(content, 14); content.addView(text(title, 36, Design.INK)); gap(content, 12);
        // The trailing gap is added even when body is empty, because the if statement covers only
        // the addView call.
        if (!body.isEmpty()) content.addView(text(body, 14, Design.MUTED)); gap(content, 14);
    }
    private LinearLayout card() {
        // Each card adds itself to content as it is created, so cards appear in the order they are
        // built.
        LinearLayout card = Design.column(activity); card.setPadding(dp(20), dp(22), dp(20), dp(22)); card.setBackground(Design.surface(activity, Design.SURFACE, Design.LINE, 22));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(0, dp(12), 0, dp(12)); content.addView(card, params); return card;
    }
    private MotionButton button(LinearLayout layout, String label, boolean primary, Runnable action) {
        MotionButton button = new MotionButton(activity, label, primary ? MotionButton.Kind.PRIMARY : MotionButton.Kind.OUTLINE, MotionButton.icon(label));
        // The busy check runs on every tap, not when the button is built, so the button is still
        // ignored if busy becomes true later.
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)); params.setMargins(0, dp(10), 0, dp(2)); layout.addView(button, params); return button;
    }
    private EditText field(LinearLayout layout, String label, String value, int limit, boolean multiline) {
        layout.addView(text(label, 12, Design.MUTED)); gap(layout, 8);
        EditText field = new EditText(activity); field.setText(value); field.setTextColor(Design.INK); field.setTextSize(15); field.setTypeface(Design.font(activity, "Body")); field.setPadding(dp(14), dp(12), dp(14), dp(12));
        field.setBackground(Design.surface(activity, Design.FIELD, Design.LINE, 12)); field.setSingleLine(!multiline); field.setMinHeight(dp(multiline ? 100 : 52)); field.setGravity(Gravity.TOP | Gravity.START);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // LengthFilter limits typed or pasted text to limit characters. Code that validates the
        // values afterwards uses the same limits.
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) }); layout.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(layout, 16); return field;
    }
    // Results are dropped when the session or the visible screen changed while the request was running.
    private void request(boolean authenticated, Task task, Success success) {
        // Authenticated calls with a missing or nearly expired session never start; the user is
        // sent to the login screen instead. The three values captured next are compared again when
        // the result comes back.
        if (destroyed) return; if (authenticated && !authenticated()) { loginNeeded(); return; }
        int current = generation; int screenCurrent = screenGeneration; String token = authenticated ? session : "";
        executor.execute(() -> {
            // Exceptions thrown inside success, such as a failed cast or a missing JSON key, are
            // reported with a generic "could not read the reply" message instead of crashing the
            // main thread.
            try { Object result = task.run(token); main.post(() -> { if (destroyed || current != generation || screenCurrent != screenGeneration || authenticated && !token.equals(session)) return; try { success.accept(result); } catch (Exception error) { host.message("İşlem tamamlanamadı", "Yanıt okunamadı. Tekrar deneyebilirsin."); } }); }
            catch (Exception error) { main.post(() -> { if (destroyed || current != generation || screenCurrent != screenGeneration || authenticated && !token.equals(session)) return; if (error instanceof MaisApi.ApiException && ((MaisApi.ApiException) error).status == 401 && authenticated) { clearSession(); host.message("Oturum sona erdi", "Google veya e-posta hesabınla yeniden giriş yap."); host.navigate("profile"); } else host.message("İşlem tamamlanamadı", safeError(error)); }); }
        });
    }
    /**
     * Only user-input messages and server ApiException messages reach the user. Three known server
     * strings are translated, and any other exception, such as an IOException, gets a generic
     * connection hint.
     */
    private String safeError(Exception error) { if (error instanceof UserInputException) return error.getMessage(); if (error instanceof MaisApi.ApiException) { String message = error.getMessage(); if ("Already voted".equals(message)) return "Bu parçaya zaten oy verdin."; if ("Unauthorized".equals(message)) return "Oturum sona erdi. Yeniden giriş yap."; return "Server error".equals(message) ? "Sunucu işlemi tamamlayamadı. Yeniden deneyebilirsin." : message; } return "Bağlantıyı kontrol edip yeniden deneyebilirsin."; }

    /**
     * Missing keys and JSON null both become an empty string. Other values are turned into text
     * with String.valueOf, so a number such as 42 becomes "42".
     */
    private static String value(JSONObject object, String key) { Object value = object.opt(key); return value == null || value == JSONObject.NULL ? "" : String.valueOf(value); }
    /**
     * The session must have more than 10 seconds left: with expiresAt at now plus 5,000 ms this
     * returns false, so requests that are about to expire are not sent.
     */
    private boolean authenticated() { return !session.isEmpty() && expiresAt > System.currentTimeMillis() + 10000; }
    private void loginNeeded() { host.message("MAİS hesabınla giriş yap", "Profil, oy, sohbet ve parça yükleme için MAİS hesabın gerekiyor."); host.navigate("profile"); }
    /**
     * Bumping generation makes every pending request result, heartbeat and upload step discard
     * itself. The upload draft and its temp files are also deleted, because they belong to the
     * previous account.
     */
    void clearSession() { generation++; session = ""; expiresAt = 0; me = new JSONObject(); busy = false; googleExchangeBusy = false; googleLaunching = false; updateGoogleBusy(); clearUpload(); creditedSong = ""; listeningReceipt = ""; lastHeartbeat = 0; }
    /**
     * When the new user id differs from the current one, everything is cleared first, including
     * the first login, where me is empty and its id reads as "". This bumps generation before the
     * new token is stored.
     */
    private void applySession(String token, long expiry, JSONObject user) { if (!value(me, "id").equals(value(user, "id"))) clearSession(); session = token; expiresAt = expiry; me = user; busy = false; }
    private void updateGoogleBusy() { if (googleLoginButton != null) googleLoginButton.busy(googleLaunching || googleExchangeBusy); }
    void googleSignInBusy(boolean value) { googleLaunching = value; updateGoogleBusy(); }
    void authenticationFailed(String message) { googleLaunching = false; updateGoogleBusy(); host.message("Google girişi tamamlanamadı", message); }
    /**
     * Runs in two phases. Without an ID token, the host sign-in flow is launched once, and the
     * googleLaunching flag blocks repeat launches. With a token, it is exchanged in the background
     * for a platform session.
     */
    void connectGoogle() {
        if (busy || destroyed) return; String idToken = host.googleIdToken(); if (idToken.isEmpty()) { if (!googleLaunching) { googleLaunching = true; updateGoogleBusy(); host.googleSignIn(); } return; }
        googleLaunching = false; googleExchangeBusy = true; busy = true; updateGoogleBusy(); int current = generation;
        int screenCurrent = screenGeneration;
        executor.execute(() -> {
            // The new session is applied only if the host still reports the same Google token and
            // no sign-out or email login bumped generation. An empty token or an expiry already in
            // the past raises an IOException and is reported as an error.
            try { JSONObject data = (JSONObject) api.request("POST", "/api/mobile/session", MaisApi.json("idToken", idToken), ""); String next = data.getString("token"); long expires = parseExpiry(data.get("expiresAt")); JSONObject user = data.getJSONObject("user"); if (next.isEmpty() || expires <= System.currentTimeMillis()) throw new IOException("Invalid session"); main.post(() -> { if (destroyed || current != generation || !idToken.equals(host.googleIdToken())) return; googleExchangeBusy = false; applySession(next, expires, user); updateGoogleBusy(); if (screenCurrent == screenGeneration) show("profile"); }); }
            catch (Exception error) { main.post(() -> { if (destroyed || current != generation || !idToken.equals(host.googleIdToken())) return; busy = false; googleExchangeBusy = false; updateGoogleBusy(); if (error instanceof MaisApi.ApiException && ((MaisApi.ApiException) error).status == 401) { host.signOut(); host.navigate("profile"); host.message("Google oturumu sona erdi", "Google ile giriş yap düğmesine yeniden dokun."); } else host.message("MAİS hesabı açılamadı", safeError(error)); }); }
        });
    }

    // Numeric expiries below 1e11 are treated as seconds rather than milliseconds.
    static long parseExpiry(Object value) { if (value instanceof Number) { long epoch = ((Number) value).longValue(); return epoch < 100000000000L ? epoch * 1000 : epoch; } return Instant.parse(String.valueOf(value)).toEpochMilli(); }

    /**
     * A static landing page: its buttons either navigate through the host or open chart and
     * community sub-screens. It makes no request until a button is tapped.
     */
    private void discover() {
        heading("MAİS / KEŞFET", "Yeni seslere\nyer aç.", "Müzik odası, seçkiler ve topluluk. Web sitesiyle aynı parçalar, aynı hesap.");
        LinearLayout live = card(); live.addView(new StudioArt(activity, StudioArt.Mode.RECORD), new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));
        live.addView(text("Birlikte dinliyoruz.", 27, Design.INK)); gap(live, 10); live.addView(text("Canlı sıradaki parçayı herkes aynı anda dinler. Yeni sesler keşfet, sevdiğin parçaya oy ver.", 14, Design.MUTED)); button(live, "Müzik odasına gir", true, () -> host.navigate("music"));
        LinearLayout charts = card(); charts.addView(Design.kicker(activity, "TOP 10 / 20 / 50")); gap(charts, 12); charts.addView(text("Topluluğun seçkisi.", 25, Design.INK));
        button(charts, "Top 10 parçayı keşfet", false, () -> charts(10)); button(charts, "Top 20 parçayı keşfet", false, () -> charts(20)); button(charts, "Top 50 parçayı keşfet", false, () -> charts(50));
        LinearLayout community = card(); community.addView(text("Topluluğun sesleri.", 25, Design.INK)); button(community, "Dinleyiciler ve paylaşanlar", false, this::community);
        LinearLayout upload = card(); upload.addView(text("Sizden Gelenler", 25, Design.INK)); gap(upload, 10); upload.addView(text("Haftalık programa kendi parçanla katıl. Müzik odası yüklemelerinden ayrı başvuru akışı.", 14, Design.MUTED));
        button(upload, "Haftalık başvuru", true, () -> host.submission(false)); button(upload, "Özel seçkiye başvur", false, () -> host.submission(true));
    }
    private void beginSubscreen(String title, String body) {
        // Unlike show, this sets subScreen, so Back redraws route instead of leaving. All audio is
        // stopped, and both poll loops are cancelled.
        rememberUpload(); subScreen = true; screenGeneration++; main.removeCallbacks(poll); main.removeCallbacks(chatPoll); wantsAudio = false; releasePlayer();
        chatMessages = radioLyrics = radioProgress = radioArtist = radioTitle = null; radioButton = null; content.removeAllViews();
        heading("MAİS / KEŞFET", title, body); button(content, "Keşfete dön", false, () -> host.navigate("discover"));
    }
    private void charts(int amount) {
        beginSubscreen("Top " + amount, "Topluluğun oylarıyla oluşan güncel seçki."); LinearLayout box = card(); TextView loading = text("Seçki yükleniyor…", 14, Design.MUTED); box.addView(loading);
        // amount is sent as the limit parameter, but renderSongs still draws at most 50 entries
        // whatever the server returns.
        request(false, token -> api.get("/api/mobile/charts?limit=" + amount), data -> { box.removeView(loading); renderSongs(box, ((JSONObject) data).optJSONArray("songs"), false, true); });
    }
    /**
     * owner adds an edit button and canVote adds a vote button for each song. Entries that are not
     * objects are skipped but still take up their position number.
     */
    private void renderSongs(LinearLayout box, JSONArray songs, boolean owner, boolean canVote) {
        if (songs == null || songs.length() == 0) { box.addView(text("Henüz parça bulunmuyor.", 14, Design.MUTED)); return; }
        for (int index = 0; index < Math.min(50, songs.length()); index++) {
            JSONObject song = songs.optJSONObject(index); if (song == null) continue; gap(box, 14);
            MediaCover.add(activity, box, value(song, "coverUrl"), song.optString("title", "Parça"), executor);
            // The number is the 1-based position padded to two digits, followed by monthlyVotes
            // when the key exists, otherwise votesCount. Example: index 0 with 7 votes shows "01 /
            // 7 OY".
            box.addView(Design.kicker(activity, String.format(Locale.ROOT, "%02d / %d OY", index + 1, song.optInt(song.has("monthlyVotes") ? "monthlyVotes" : "votesCount"))));
            gap(box, 8); box.addView(text(song.optString("title", "Parça"), 22, Design.INK)); box.addView(text(song.optString("artist"), 14, Design.MUTED));
            // PLAYED and PLAYING get their own labels, and any other non-empty status is shown as
            // queued.
            String status = song.optString("status"); if (!status.isEmpty()) box.addView(text(status.equals("PLAYED") ? "Arşivde" : status.equals("PLAYING") ? "Şimdi çalıyor" : "Sırada", 12, Design.ACCENT));
            if (!value(song, "playbackUrl").isEmpty()) {
                // This button is not made through button(), so it has no busy wrapper; preview
                // checks busy itself.
                MotionButton play = new MotionButton(activity, "Parçayı dinle", MotionButton.Kind.PRIMARY, "play"); play.setOnClickListener(ignored -> preview(song, play));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)); params.setMargins(0, dp(10), 0, dp(2)); box.addView(play, params);
            }
            if (canVote) button(box, "Bu parçaya oy ver", false, () -> vote(song.optString("id")));
            // The YouTube button appears only for https links on the exact hosts accepted by
            // validYoutube.
            if (owner) button(box, "Parçayı düzenle", false, () -> editSong(song)); String youtube = value(song, "youtubeUrl"); if (validYoutube(youtube)) button(box, "YouTube videosunu aç", false, () -> openWeb(youtube)); gap(box, 12); Design.rule(box);
        }
    }
    /**
     * Preview playback is kept apart from the radio player, but releasePlayer stops both, so only
     * one of them plays at a time.
     */
    private MediaPlayer previewPlayer; private MotionButton previewButton; private String previewSong = "";
    private void preview(JSONObject song, MotionButton sourceButton) {
        if (busy || !resumed) return;
        // Tapping the button of the song that is already previewing stops it, which makes the
        // button a toggle.
        String songId = song.optString("id"); if (previewPlayer != null && songId.equals(previewSong)) { releasePlayer(); return; }
        // Radio listening is cancelled first. storageUri's return value is unused, but any
        // exception it throws skips the player setup and lands in the catch below.
        releasePlayer(); wantsAudio = false; if (radioButton != null) radioButton.setText("Dinlemeye başla"); try { String value = value(song, "playbackUrl"); PlatformApi.storageUri(value); MediaPlayer next = new MediaPlayer(); previewPlayer = next; previewButton = sourceButton; previewSong = songId; sourceButton.setText("Parça hazırlanıyor…"); next.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // The callback is ignored when a newer preview has replaced this player or the app
            // went to the background. Playback starts only if audio focus is granted.
            next.setOnPreparedListener(player -> { if (previewPlayer != player || !resumed) { if (previewPlayer == player) releasePlayer(); return; } if (requestFocus()) { player.setVolume(volume, volume); player.start(); sourceButton.setText("Dinlemeyi durdur"); } else { releasePlayer(); host.message("Ses kullanılamıyor", "Başka bir uygulamanın ses işlemi tamamlanınca tekrar dene."); } });
            // Returning true from the error listener marks the error as handled, so MediaPlayer
            // does not also call the completion listener.
            next.setOnCompletionListener(player -> { if (previewPlayer == player) releasePlayer(); }); next.setOnErrorListener((player, ignoredWhat, ignoredExtra) -> { if (previewPlayer == player) { releasePlayer(); host.message("Parça açılamadı", "Listeyi yeniden açıp tekrar dene."); } return true; });
            next.setDataSource(activity, Uri.parse(value)); next.prepareAsync(); }
        catch (Exception exception) { releasePlayer(); host.message("Parça açılamadı", "Listeyi yeniden açıp tekrar dene."); }
    }
    private void vote(String songId) {
        // Ids that fail validId are dropped silently, which includes the empty songId before the
        // first radio poll.
        if (!validId(songId)) return; request(true, token -> api.request("POST", "/api/songs/vote", MaisApi.json("songId", songId), token), ignored -> host.message("Oyun kaydedildi", "Parçayı topluluğun seçkisine taşıdın."));
    }
    private void community() { beginSubscreen("Topluluğun\nsesleri.", "En çok dinleyenler ve parçaları en çok oy alanlar."); LinearLayout box = card(); box.addView(text("Topluluk yükleniyor…", 14, Design.MUTED));
        // Both lists are drawn from one response; the field used for the count differs between
        // listeners and curators.
        request(false, token -> api.get("/api/mobile/community"), data -> { box.removeAllViews(); JSONObject root = (JSONObject) data; people(box, "En çok dinleyenler", root.optJSONArray("listeners"), "songsListened", "parça dinledi"); people(box, "En çok oy alanlar", root.optJSONArray("curators"), "totalVotes", "oy aldı"); }); }
    private void people(LinearLayout box, String title, JSONArray people, String counted, String suffix) {
        box.addView(text(title, 25, Design.INK)); gap(box, 10); if (people == null || people.length() == 0) { box.addView(text("Henüz yeterli veri yok.", 14, Design.MUTED)); return; }
        // At most 20 rows. Each row is a button that opens that person's public profile; the id is
        // checked later by publicProfile.
        for (int index = 0; index < Math.min(20, people.length()); index++) { JSONObject person = people.optJSONObject(index); if (person == null) continue; String id = person.optString("id"); button(box, (index + 1) + ". " + person.optString("name", "Dinleyici") + " · " + person.optInt(counted) + " " + suffix, false, () -> publicProfile(id)); }
        gap(box, 20);
    }
    private void publicProfile(String userId) {
        // The id is validated before it is placed in the query string, so it cannot add extra
        // parameters or path segments.
        if (!validId(userId)) return; beginSubscreen("Sanatçı ve\ndinleyici.", ""); LinearLayout box = card(); box.addView(text("Profil yükleniyor…", 14, Design.MUTED));
        // getJSONObject throws when user is missing, which request reports as an unreadable reply,
        // while the other fields fall back to defaults.
        request(false, token -> api.get("/api/mobile/profile?id=" + userId), data -> { box.removeAllViews(); JSONObject root = (JSONObject) data; JSONObject user = root.getJSONObject("user"); box.addView(text(user.optString("name", "MAİS dinleyicisi"), 28, Design.INK)); if (user.optBoolean("isVerifiedArtist")) box.addView(Design.kicker(activity, "DOĞRULANMIŞ SANATÇI")); gap(box, 12); box.addView(text(value(user, "bio"), 14, Design.MUTED)); socialLinks(box, user); gap(box, 20); box.addView(text("Paylaştığı parçalar", 24, Design.INK)); renderSongs(box, root.optJSONArray("songs"), false, true); });
    }

    private TextView radioTitle, radioArtist, radioLyrics, radioProgress; private MotionButton radioButton; private MediaPlayer player; private final Runnable poll = this::pollRadio;
    private final Runnable chatPoll = this::pollChat;
    /**
     * Reposts itself every second while resumed, so the progress line and heartbeat checks run
     * about once a second. onPause removes it, and the run check stops it after destroy.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (!destroyed && resumed) { updateProgress(); main.postDelayed(this, 1000); } } };
    /**
     * A single thread keeps listening heartbeats, pause reports and finish calls in the order they
     * were submitted.
     */
    private final ExecutorService listeningExecutor = Executors.newSingleThreadExecutor();
    /**
     * nowFetchedAt is elapsedRealtime when the last now-playing reply arrived; prepareRadio adds
     * the time since then to the server's elapsed seconds.
     */
    private JSONObject now = new JSONObject(); private boolean polling; private long nowFetchedAt; private boolean wantsAudio;
    /**
     * broadcastKey is songId plus "/" plus broadcastAt, so a repeat broadcast of the same song
     * counts as a new broadcast. It is volatile because listening workers compare it.
     */
    private String songId = "", preparedSong = ""; private volatile String broadcastKey = ""; private float volume = 1f;
    /**
     * listeningReceipt comes from the server and is sent back with the next heartbeat or pause;
     * receiptSong records which song that receipt belongs to.
     */
    private volatile String listeningReceipt = "", receiptSong = ""; private long lastHeartbeat;
    // generation changes with the session, screenGeneration with every screen switch.
    private AudioFocusRequest focusRequest; private volatile int generation; private boolean subScreen;
    /**
     * uploadLock guards the picked files and the CompletedUpload records, which both the main
     * thread and the upload worker change.
     */
    private int screenGeneration; private final Object uploadLock = new Object();
    private volatile File audioFile, coverFile; private String audioName = "", audioType = "audio/mpeg", coverName = "", coverType = "image/jpeg"; private int audioDuration;
    private final Set<String> categories = new LinkedHashSet<>(), genres = new LinkedHashSet<>();
    private EditText uploadTitle, uploadArtist, uploadYoutube, uploadLyrics; private CheckBox uploadConsent; private TextView audioLabel, coverLabel;
    private CompletedUpload audioUpload, coverUpload;
    /**
     * Stores the form's text values under the keys title, artist, youtube, lyrics and consent
     * between visits to the form.
     */
    private final Map<String, String> uploadDraft = new HashMap<>();
    private void music() {
        heading("MAİS / MÜZİK ODASI", "Aynı anda.\nAynı ritimde.", "Canlı radyo ve topluluğun sıradaki parçaları.");
        LinearLayout radio = card(); radio.addView(Design.kicker(activity, "CANLI YAYIN")); radio.addView(new StudioArt(activity, StudioArt.Mode.RECORD), new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));
        radioTitle = text("Yayın yükleniyor…", 28, Design.INK); radioArtist = text("", 14, Design.MUTED); radioProgress = text("", 12, Design.MUTED);
        radio.addView(radioTitle); gap(radio, 8); radio.addView(radioArtist); gap(radio, 14); radio.addView(radioProgress);
        // The vote button reads songId from the latest poll when it is tapped, so it always
        // targets the song shown at that moment.
        radioButton = button(radio, "Dinlemeye başla", true, this::toggleRadio); volumeControl(radio); button(radio, "Çalan parçaya oy ver", false, () -> vote(now.optString("songId")));
        radioLyrics = text("", 14, Design.MUTED); gap(radio, 16); radio.addView(radioLyrics); gap(radio, 12); radio.addView(text("Uygulama arka plana geçtiğinde yayın duraklar. Yeniden dinlediğinde canlı yayına eşitlenir.", 12, Design.MUTED));
        LinearLayout queue = card(); queue.addView(text("Sıradaki sesler.", 25, Design.INK)); TextView queueState = text("Sıra yükleniyor…", 14, Design.MUTED); gap(queue, 10); queue.addView(queueState);
        // Polling starts here only while resumed; otherwise onResume starts it when the activity
        // comes back.
        request(false, token -> api.get("/api/songs"), data -> { queue.removeView(queueState); renderSongs(queue, ((JSONObject) data).optJSONArray("queue"), false, true); }); button(content, "Canlı sohbet", false, this::chat); if (resumed) pollRadio();
    }
    private void pollRadio() {
        // Stops quietly once the user leaves the music screen, because show sets radioTitle to
        // null and changes route.
        if (destroyed || !resumed || !route.equals("music") || radioTitle == null) return;
        // Only one fetch runs at a time: if one is still in flight, another try is scheduled 5
        // seconds later instead of starting a second request.
        main.removeCallbacks(poll); if (polling) { main.postDelayed(poll, 5000); return; } polling = true; int current = screenGeneration;
        executor.execute(() -> {
            try { JSONObject nowPlaying = api.get("/api/now-playing"); main.post(() -> {
                // polling is cleared before the staleness check, so a reply that arrives after a
                // screen change still allows a fresh poll later.
                polling = false; if (destroyed || !resumed || current != screenGeneration || radioTitle == null) return; now = nowPlaying; nowFetchedAt = SystemClock.elapsedRealtime(); radioTitle.setText(nowPlaying.optBoolean("playing") ? nowPlaying.optString("title", "Parça") : "Yeni sesler bekleniyor.");
                // A new broadcast drops the old player and resets receipt, credit and tick
                // counters. The new stream is prepared only if the user asked to listen.
                radioArtist.setText(nowPlaying.optString("artist")); String nextSong = nowPlaying.optString("songId"); String nextBroadcast = nextSong + "/" + value(nowPlaying, "broadcastAt"); if (!nextBroadcast.equals(broadcastKey)) { releasePlayer(); songId = nextSong; broadcastKey = nextBroadcast; listeningReceipt = ""; receiptSong = ""; playedSeconds = 0; creditedSong = ""; lastTick = 0; if (wantsAudio) prepareRadio(); }
                else if (player != null) { try { int target = nowPlaying.optInt("elapsedSec") * 1000; if (player.isPlaying() && Math.abs(player.getCurrentPosition() - target) > 4000) player.seekTo(target); } catch (IllegalStateException ignored) { } }
                updateProgress(); main.postDelayed(poll, 5000); });
            } catch (Exception error) { main.post(() -> { polling = false; if (destroyed || current != screenGeneration) return; if (radioTitle != null && now.length() == 0) radioTitle.setText("Yayın alınamadı. Bağlantını kontrol et."); main.postDelayed(poll, 10000); }); }
        });
    }
    private void toggleRadio() {
        if (wantsAudio) { wantsAudio = false; releasePlayer(); if (radioButton != null) radioButton.setText("Dinlemeye başla"); return; }
        wantsAudio = true; prepareRadio();
    }
    /**
     * The slider maps 0–100 to a volume of 0–1, so 35 gives 0.35. Moving it to 0 reports a pause
     * to the server while the player keeps running silently.
     */
    private void volumeControl(LinearLayout box) {
        gap(box, 16); TextView label = text("Ses seviyesi · " + Math.round(volume * 100) + "%", 12, Design.MUTED); box.addView(label);
        SeekBar seek = new SeekBar(activity); seek.setMax(100); seek.setProgress(Math.round(volume * 100)); seek.setMinimumHeight(dp(48)); seek.setContentDescription("Ses seviyesi");
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(Design.ACCENT)); seek.setThumbTintList(android.content.res.ColorStateList.valueOf(Design.ACCENT));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { volume = progress / 100f; label.setText("Ses seviyesi · " + progress + "%"); if (player != null) try { player.setVolume(volume, volume); } catch (IllegalStateException ignored) { } if (volume == 0) pauseListening(); } public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { } });
        box.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    }
    private void prepareRadio() {
        // When nothing is on air, the button shows a waiting label, and wantsAudio stays set so
        // the next poll that sees a broadcast calls prepareRadio.
        releasePlayer(); if (!wantsAudio || !resumed || !now.optBoolean("playing") || songId.isEmpty()) { if (radioButton != null) radioButton.setText("Yayın bekleniyor"); return; }
        try { String value = now.optString("playbackUrl"); PlatformApi.storageUri(value); String expected = songId; MediaPlayer next = new MediaPlayer(); player = next; preparedSong = expected; next.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // The start position is the server's elapsed time plus the time since that reply,
            // capped one second before the end. With 30 s elapsed, a reply 2,500 ms old and a
            // 180,000 ms track it seeks to 32,500; with 179 s and 3,000 ms it is capped at
            // 179,000.
            next.setOnPreparedListener(prepared -> { if (player != prepared || !wantsAudio || !resumed || !expected.equals(songId)) { if (player == prepared) releasePlayer(); return; } int calculated = Math.min(Math.max(0, now.optInt("elapsedSec")) * 1000 + (int) Math.max(0, SystemClock.elapsedRealtime() - nowFetchedAt), Math.max(0, prepared.getDuration() - 1000)); prepared.seekTo(calculated); if (requestFocus()) { prepared.setVolume(volume, volume); prepared.start(); lastTick = SystemClock.elapsedRealtime(); lastAudioPosition = calculated; lastProgressAt = 0; if (radioButton != null) radioButton.setText("Duraklat"); } else { releasePlayer(); wantsAudio = false; if (radioButton != null) radioButton.setText("Dinlemeye başla"); host.message("Ses kullanılamıyor", "Başka bir uygulamanın ses işlemi tamamlanınca tekrar dene."); } });
            next.setOnErrorListener((failed, what, extra) -> { if (player == failed) { releasePlayer(); wantsAudio = false; if (radioButton != null) radioButton.setText("Dinlemeye başla"); host.message("Yayın başlatılamadı", "Bağlantını kontrol edip tekrar deneyebilirsin."); } return true; });
            // When a track ends, the player is released and an immediate poll is made so the next
            // broadcast starts without waiting for the timer.
            next.setOnCompletionListener(completed -> { if (player == completed) { releasePlayer(); pollRadio(); } }); next.setDataSource(activity, Uri.parse(value)); next.prepareAsync(); }
        catch (Exception error) { releasePlayer(); wantsAudio = false; host.message("Yayın başlatılamadı", "Güvenli ses bağlantısı alınamadı. Yeniden deneyebilirsin."); }
    }
    /**
     * Any negative focus change, whether a full or a temporary loss, stops listening completely
     * and resets the button instead of pausing or lowering the volume.
     */
    private boolean requestFocus() { AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE); focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).setOnAudioFocusChangeListener(change -> { if (change < 0) { wantsAudio = false; releasePlayer(); if (radioButton != null) radioButton.setText("Dinlemeye başla"); } }).build(); return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }


    private void releasePlayer() {
        // The pause is reported first, while songId and broadcastKey still describe the stream
        // being stopped.
        pauseListening();
        MediaPlayer currentPreview = previewPlayer; previewPlayer = null; previewSong = ""; if (previewButton != null) previewButton.setText("Parçayı dinle"); previewButton = null;
        // Listeners are removed before release, so late callbacks cannot reach a released player,
        // and RuntimeExceptions from release are ignored.
        if (currentPreview != null) try { currentPreview.setOnPreparedListener(null); currentPreview.setOnErrorListener(null); currentPreview.setOnCompletionListener(null); currentPreview.release(); } catch (RuntimeException ignored) { }
        // Resetting lastHeartbeat and the tick timers makes a new player wait for real progress
        // before the next heartbeat.
        MediaPlayer current = player; player = null; preparedSong = ""; lastTick = lastProgressAt = 0; lastAudioPosition = 0; lastHeartbeat = 0;
        if (current != null) try { current.setOnPreparedListener(null); current.setOnErrorListener(null); current.setOnCompletionListener(null); current.release(); } catch (RuntimeException ignored) { }
        if (focusRequest != null) { ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focusRequest); focusRequest = null; }
    }

    /**
     * playedSeconds goes up once per tick that comes 0.9–2.5 seconds after the previous one, so
     * gaps such as a paused activity are not counted.
     */
    private int lastAudioPosition, playedSeconds; private long lastTick, lastProgressAt; private boolean heartbeatPending; private String creditedSong = "";
    private void updateProgress() {
        if (radioProgress == null) return; int position = now.optInt("elapsedSec"); int duration = now.optInt("durationSec"); boolean playing = false;
        // lastProgressAt moves only when the position grew by more than 250 ms since the last
        // tick; a stalled stream therefore stops counting as live playback.
        if (player != null) { try { playing = player.isPlaying(); if (playing) { int current = player.getCurrentPosition(); position = current / 1000; long nowTick = SystemClock.elapsedRealtime(); if (current > lastAudioPosition + 250) lastProgressAt = nowTick; lastAudioPosition = current; if (lastTick > 0 && nowTick - lastTick >= 900 && nowTick - lastTick < 2500) playedSeconds++; lastTick = nowTick; } } catch (IllegalStateException ignored) { } }
        radioProgress.setText(duration > 0 ? clock(position) + " / " + clock(duration) : "Canlı sıra güncelleniyor"); radioLyrics.setText(activeLyrics(value(now, "lyricsLrc"), position));
        // A heartbeat is sent only while audio is actually advancing at a non-zero volume, the
        // user is signed in, the prepared stream is the current song, that song has not been
        // credited yet, no heartbeat is pending, and 5 seconds have passed since the last one.
        if (playing && volume > 0 && lastProgressAt > 0 && SystemClock.elapsedRealtime() - lastProgressAt < 2000 && authenticated() && preparedSong.equals(songId) && !songId.equals(creditedSong) && !heartbeatPending && SystemClock.elapsedRealtime() - lastHeartbeat >= 5000) listeningHeartbeat();
    }
    private void listeningHeartbeat() {
        // Song, broadcast, token, generation and player are captured now, so a reply that arrives
        // after any of them changed is ignored.
        String expected = songId, broadcast = broadcastKey, token = session; int current = generation; MediaPlayer expectedPlayer = player; if (expectedPlayer == null || !resumed) return;
        heartbeatPending = true; lastHeartbeat = SystemClock.elapsedRealtime();
        listeningExecutor.execute(() -> {
            // The receipt is stored on the worker already, so a pause report queued right after
            // can use it before the main thread runs.
            try { JSONObject body = MaisApi.json("songId", expected, "playing", true); String receipt = listeningReceipt; if (!receipt.isEmpty()) body.put("receipt", receipt); JSONObject result = (JSONObject) api.request("POST", "/api/songs/listening", body, token); if (!destroyed && current == generation && broadcast.equals(broadcastKey) && token.equals(session)) { listeningReceipt = result.optString("receipt"); receiptSong = expected; }
                // The main-thread check is stricter and also requires the same player. When the
                // server allows finishing, creditedSong is set before the finish call, which stops
                // further heartbeats for this song.
                main.post(() -> { heartbeatPending = false; if (destroyed || !resumed || current != generation || expectedPlayer != player || !expected.equals(songId) || !broadcast.equals(broadcastKey)) return; listeningReceipt = result.optString("receipt"); receiptSong = expected; if (result.optBoolean("canFinish") && !listeningReceipt.isEmpty()) { String finalReceipt = listeningReceipt; creditedSong = expected; listeningExecutor.execute(() -> { try { api.request("POST", "/api/songs/finish", MaisApi.json("receipt", finalReceipt), token); } catch (Exception error) { main.post(() -> { if (current == generation && expected.equals(songId) && broadcast.equals(broadcastKey)) creditedSong = ""; }); } }); } }); }
            catch (Exception error) { main.post(() -> { heartbeatPending = false; if (current != generation || expectedPlayer != player) return; listeningReceipt = ""; if (error instanceof MaisApi.ApiException && ((MaisApi.ApiException) error).status == 401) clearSession(); }); }
        });
    }
    private void pauseListening() {
        // The values are read on the calling thread. Without a session or a song there is nothing
        // to report, and after onDestroy the shut-down executor is not used.
        String token = session, expected = songId, broadcast = broadcastKey; int current = generation; if (token.isEmpty() || expected.isEmpty() || listeningExecutor.isShutdown()) return;
        listeningExecutor.execute(() -> {
            // The report is sent only with a receipt that belongs to this song and while the
            // broadcast and session are unchanged; errors are ignored.
            try { if (destroyed || current != generation || !broadcast.equals(broadcastKey) || !token.equals(session)) return; String receipt = listeningReceipt; if (receipt.isEmpty() || !expected.equals(receiptSong)) return;
                JSONObject result = (JSONObject) api.request("POST", "/api/songs/listening", MaisApi.json("songId", expected, "receipt", receipt, "playing", false), token);
                if (!destroyed && current == generation && broadcast.equals(broadcastKey) && token.equals(session)) { listeningReceipt = result.optString("receipt"); receiptSong = expected; } } catch (Exception ignored) { }
        });
    }
    /**
     * Example: 125 gives "2:05". Negative values are treated as 0.
     */
    static String clock(int seconds) { return String.format(Locale.ROOT, "%d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60); }
    /**
     * Reads LRC timestamps such as [01:05] or [01:05.30]. The last timed line at or before seconds
     * becomes current, and the first later line becomes next. With lines at 10, 20 and 30 s and
     * seconds 25, it returns B, a blank line, then C. Both values follow file order.
     */
    static String activeLyrics(String raw, int seconds) {
        if (raw.isEmpty()) return "Bu parçanın sözleri henüz eklenmedi."; Pattern pattern = Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:]\\d{1,3})?\\](.*)"); String current = "", next = "";
        for (String line : raw.split("\\r?\\n")) { Matcher matcher = pattern.matcher(line); if (matcher.find()) { int at = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2)); if (at <= seconds) current = matcher.group(3).trim(); else if (next.isEmpty()) next = matcher.group(3).trim(); } }
        // Without any timed lines the raw text is shown with bracketed tags removed, cut to 400
        // characters.
        if (current.isEmpty() && next.isEmpty()) return raw.replaceAll("\\[[^\\]]*\\]", "").substring(0, Math.min(400, raw.replaceAll("\\[[^\\]]*\\]", "").length()));
        // Before the first timestamp, current is empty and the result is two newlines followed by
        // the next line.
        return current + (next.isEmpty() ? "" : "\n\n" + next);
    }
    private TextView chatMessages;
    private void chat() {
        // The message field is limited to 200 characters, which matches the limit in the screen
        // text.
        beginSubscreen("Canlı sohbet.", "Müzik odasının sohbetine katıl. Mesajlar en fazla 200 karakter."); LinearLayout box = card(); box.addView(chatMessages = text("Mesajlar yükleniyor…", 14, Design.MUTED));
        button(box, "Mesajları yenile", false, this::loadChat); EditText input = field(box, "MESAJIN", "", 200, true);
        // Whitespace-only messages are not sent. After a send, the input is cleared and the list
        // is reloaded.
        button(box, "Mesajı gönder", true, () -> { String value = input.getText().toString().trim(); if (value.isEmpty()) return; request(true, token -> api.request("POST", "/api/chat", MaisApi.json("text", value), token), ignored -> { input.setText(""); loadChat(); }); });
        loadChat();
    }
    /**
     * Each successful load restarts a 5-second chatPoll cycle, replacing any earlier scheduled
     * poll.
     */
    private void loadChat() { if (chatMessages == null) return; request(false, token -> api.get("/api/chat"), data -> { applyChat((JSONObject) data); main.removeCallbacks(chatPoll); main.postDelayed(chatPoll, 5000); }); }
    private boolean chatPolling;
    /**
     * Shows the online count, defaulting to 1, and then the last 30 messages in order. Messages
     * without a user object are labelled with a generic listener name.
     */
    private void applyChat(JSONObject data) { JSONArray messages = data.optJSONArray("messages"); StringBuilder visible = new StringBuilder(data.optInt("onlineCount", 1) + " kişi çevrimiçi\n\n"); if (messages != null) for (int index = Math.max(0, messages.length() - 30); index < messages.length(); index++) { JSONObject message = messages.optJSONObject(index); if (message == null) continue; JSONObject user = message.optJSONObject("user"); String name = user == null ? "Dinleyici" : user.optString("name", "Dinleyici"); visible.append(name).append(": ").append(message.optString("text")).append("\n\n"); } if (chatMessages != null) chatMessages.setText(visible.toString()); }
    /**
     * Works like pollRadio: one request at a time, a retry after 10 s on error, and results
     * dropped after a screen change.
     */
    private void pollChat() { if (destroyed || !resumed || chatMessages == null) return; main.removeCallbacks(chatPoll); if (chatPolling) { main.postDelayed(chatPoll, 5000); return; } chatPolling = true; int current = screenGeneration; executor.execute(() -> { try { JSONObject data = api.get("/api/chat"); main.post(() -> { chatPolling = false; if (destroyed || !resumed || current != screenGeneration || chatMessages == null) return; applyChat(data); main.postDelayed(chatPoll, 5000); }); } catch (Exception error) { main.post(() -> { chatPolling = false; if (!destroyed && resumed && current == screenGeneration && chatMessages != null) main.postDelayed(chatPoll, 10000); }); } }); }

    private void profile() {
        heading("MAİS / HESAP", "Senin sesin.\nSenin alanın.", "Web sitesiyle aynı hesabı, parçaları ve yükleme haklarını kullan.");
        // Signed-out users get only the login card, and the method returns before any
        // authenticated request is made.
        if (!authenticated()) {
            LinearLayout login = card(); login.addView(text("Hesabını bağla.", 26, Design.INK)); gap(login, 12);
            login.addView(text("Google veya doğrulanmış e-posta hesabınla müzik odasına katıl. Web sitesiyle aynı hesabı kullanırsın.", 14, Design.MUTED));
            googleLoginButton = new MotionButton(activity, "Google ile giriş yap", MotionButton.Kind.GOOGLE, "lock");
            googleLoginButton.setOnClickListener(ignored -> connectGoogle());
            // updateGoogleBusy shows the spinner again if a Google launch or exchange was already
            // running when the screen was redrawn.
            LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)); googleParams.setMargins(0, dp(10), 0, dp(2)); login.addView(googleLoginButton, googleParams); updateGoogleBusy();
            // E-mail login stays reachable while a Google exchange is running, so it can replace it.
            MotionButton email = button(login, "E-postayla giriş yap", false, this::emailLogin); email.setOnClickListener(ignored -> { if (busy && !googleExchangeBusy) return; emailLogin(); });
            button(login, "Yeni hesap oluştur · web sitesinde aç", false, () -> openWeb("https://music-room.example/login")); gap(login, 12); login.addView(text("Oturum bilgileri uygulama açıkken bellekte tutulur. Haftalık başvuruda Google hesabı gerekir.", 12, Design.MUTED)); return;
        }
        LinearLayout profile = card(); profile.addView(text(me.optString("name", "MAİS hesabın"), 27, Design.INK)); gap(profile, 8); profile.addView(text(me.optString("email"), 14, Design.MUTED)); gap(profile, 12); TextView credits = text(me.optInt("uploadCredits") + " yükleme hakkı · " + me.optInt("songsListened") + " dinleme", 14, Design.ACCENT); profile.addView(credits);
        button(profile, "Yeni parça yükle", true, this::uploadForm); button(profile, "Profilini düzenle", false, this::editProfile); button(profile, "Sanatçı doğrulama başvurusu", false, this::artistApplication); button(profile, "Bildirimler", false, this::notifications); button(profile, "Dinleme geçmişin", false, this::history); button(profile, "Hesabından çıkış yap", false, host::signOut);
        LinearLayout songs = card(); songs.addView(text("Paylaştığın parçalar.", 25, Design.INK)); gap(songs, 12); songs.addView(text("Hesap bilgileri yükleniyor…", 14, Design.MUTED));
        // The account data is fetched again on every visit, and the credits line and song list are
        // updated from the fresh user object.
        request(true, token -> api.request("GET", "/api/mobile/me", null, token), data -> { JSONObject root = (JSONObject) data; me = root.getJSONObject("user"); credits.setText(me.optInt("uploadCredits") + " yükleme hakkı · " + me.optInt("songsListened") + " dinleme"); songs.removeAllViews(); songs.addView(text("Paylaştığın parçalar.", 25, Design.INK)); renderSongs(songs, root.optJSONArray("songs"), true, false); });
    }
    /**
     * Unlike beginSubscreen, it does not remove the poll callbacks; pollRadio needs route to be
     * "music", and the profile route never is. Bumping screenGeneration still drops pending
     * results.
     */
    private void accountSubscreen(String title, String description) { rememberUpload(); wantsAudio = false; releasePlayer(); subScreen = true; screenGeneration++; content.removeAllViews(); heading("MAİS / HESAP", title, description); button(content, "Profiline dön", false, () -> host.navigate("profile")); }
    private void emailLogin() {
        boolean googleWasActive = googleLaunching || googleExchangeBusy;
        // Any Google flow is cancelled. If one was running, bumping generation makes its pending
        // exchange discard its result, which also drops other pending requests.
        host.cancelGoogleSignIn(); googleExchangeBusy = false; googleLaunching = false;
        if (googleWasActive) { generation++; busy = false; }
        updateGoogleBusy();
        accountSubscreen("E-postayla\ngiriş yap.", "Web sitesindeki doğrulanmış hesabını kullan."); LinearLayout box = card(); EditText email = field(box, "E-POSTA ADRESİN", "", 254, false); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The password is kept out of saved view state and autofill, and long-press is disabled,
        // so it cannot be copied or restored.
        EditText password = field(box, "ŞİFREN", "", 256, false); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setTransformationMethod(PasswordTransformationMethod.getInstance()); password.setSaveEnabled(false); password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); password.setLongClickable(false);
        button(box, "Hesabına giriş yap", true, () -> {
            // The password field is emptied as soon as its value is read, and busy blocks repeat
            // taps until a reply arrives.
            String value = email.getText().toString().trim(); String secret = password.getText().toString(); if (value.isEmpty() || secret.isEmpty()) { host.message("Giriş bilgilerini tamamla", "E-posta adresini ve şifreni ekle."); return; } password.setText(""); JSONObject body = MaisApi.json("email", value, "password", secret); busy = true; int current = generation; int screenCurrent = screenGeneration;
            // On success the profile is redrawn only if the user is still on this screen; the
            // password entry is removed from the body in finally, whatever the outcome.
            // ApiException messages are shown as the server sent them.
            executor.execute(() -> { try { JSONObject data = (JSONObject) api.request("POST", "/api/mobile/session", body, ""); String token = data.getString("token"); long expires = parseExpiry(data.get("expiresAt")); JSONObject user = data.getJSONObject("user"); if (token.isEmpty() || expires <= System.currentTimeMillis()) throw new IOException(); main.post(() -> { if (destroyed || current != generation) return; applySession(token, expires, user); if (screenCurrent == screenGeneration) show("profile"); }); } catch (Exception error) { main.post(() -> { if (!destroyed && current == generation) { busy = false; host.message("Giriş tamamlanamadı", error instanceof MaisApi.ApiException ? error.getMessage() : "Bağlantını kontrol edip tekrar deneyebilirsin."); } }); } finally { body.remove("password"); } });
        });
    }
    /**
     * The reply may be a plain array or an object with a notifications array; up to 30 items are
     * shown. Timestamps are shown with T replaced by a space and Z removed.
     */
    private void notifications() { accountSubscreen("Bildirimlerin.", "Parçalarına gelen oylar ve hesabındaki gelişmeler."); LinearLayout box = card(); box.addView(text("Bildirimler yükleniyor…", 14, Design.MUTED)); request(true, token -> api.request("GET", "/api/notifications", null, token), data -> { box.removeAllViews(); JSONArray items = data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).optJSONArray("notifications"); if (items == null || items.length() == 0) { box.addView(text("Yeni bildirim yok.", 14, Design.MUTED)); return; } for (int index = 0; index < Math.min(30, items.length()); index++) { JSONObject item = items.getJSONObject(index); box.addView(text(item.optString("message"), 15, item.optBoolean("isRead") ? Design.MUTED : Design.INK)); gap(box, 8); box.addView(text(item.optString("createdAt").replace('T', ' ').replace("Z", ""), 11, Design.MUTED)); gap(box, 14); Design.rule(box); gap(box, 14); } });
        // After marking everything read, the screen is rebuilt by calling notifications again,
        // which fetches the list again.
        button(content, "Tümünü okundu işaretle", false, () -> request(true, token -> api.request("PATCH", "/api/notifications", new JSONObject(), token), ignored -> notifications())); }
    /**
     * Up to 50 entries. Entries without a song object are skipped, and getJSONObject throws on any
     * entry that is not an object, which request reports as an unreadable reply.
     */
    private void history() { accountSubscreen("Dinleme\ngeçmişin.", "Müzik odasında hesabına kaydedilen dinlemeler."); LinearLayout box = card(); box.addView(text("Geçmiş yükleniyor…", 14, Design.MUTED)); request(true, token -> api.request("GET", "/api/mobile/history", null, token), data -> { box.removeAllViews(); JSONArray items = ((JSONObject) data).optJSONArray("history"); if (items == null || items.length() == 0) { box.addView(text("Henüz kayıtlı dinleme yok.", 14, Design.MUTED)); return; } for (int index = 0; index < Math.min(50, items.length()); index++) { JSONObject item = items.getJSONObject(index); JSONObject song = item.optJSONObject("song"); if (song == null) continue; box.addView(text(song.optString("title"), 22, Design.INK)); box.addView(text(song.optString("artist"), 14, Design.MUTED)); gap(box, 8); box.addView(text(item.optString("listenedAt").replace('T', ' ').replace("Z", ""), 11, Design.MUTED)); gap(box, 18); Design.rule(box); gap(box, 18); } }); }
    /**
     * Fields are filled from the current user object. bio allows 1000 characters on several lines,
     * and the other fields 300 on one line.
     */
    private void editProfile() { accountSubscreen("Profilini\ndüzenle.", "Değişiklikler web sitesindeki profilinde de görünür."); LinearLayout box = card(); String[] keys = { "name", "bio", "instagramUrl", "spotifyUrl", "youtubeUrl" }; String[] labels = { "GÖRÜNEN ADIN", "HAKKINDA", "INSTAGRAM BAĞLANTIN", "SPOTIFY BAĞLANTIN", "YOUTUBE BAĞLANTIN" }; Map<String, EditText> fields = new LinkedHashMap<>(); for (int index = 0; index < keys.length; index++) fields.put(keys[index], field(box, labels[index], value(me, keys[index]), keys[index].equals("bio") ? 1000 : 300, keys[index].equals("bio")));
        // The current image is sent back unchanged with the edited fields. me is replaced only
        // when the reply includes a user.
        button(box, "Profilini kaydet", true, () -> { JSONObject body = new JSONObject(); try { for (String key : keys) body.put(key, fields.get(key).getText().toString().trim()); body.put("image", value(me, "image")); } catch (JSONException ignored) {} request(true, token -> api.request("POST", "/api/profile/update", body, token), data -> { JSONObject user = ((JSONObject) data).optJSONObject("user"); if (user != null) me = user; host.message("Profilin güncellendi", "Web sitesi ve uygulama aynı profilini kullanıyor."); host.navigate("profile"); }); }); }
    /**
     * Verified artists see only a status line. Otherwise the three links are sent, and the local
     * artistApplication flag is set so the pending notice shows without a new fetch.
     */
    private void artistApplication() { accountSubscreen("Sanatçı\nbaşvurusu.", "Doğrulama için üç resmi hesabını paylaş. Başvuruyu web yönetimi inceler."); LinearLayout box = card(); if (me.optBoolean("isVerifiedArtist")) { box.addView(text("Hesabın doğrulanmış sanatçı olarak kayıtlı.", 16, Design.ACCENT)); return; } if (me.optBoolean("artistApplication")) box.addView(text("Başvurun incelemede. Bağlantılarını güncelleyebilirsin.", 14, Design.MUTED)); EditText instagram = field(box, "INSTAGRAM", value(me, "instagramUrl"), 300, false), spotify = field(box, "SPOTIFY", value(me, "spotifyUrl"), 300, false), youtube = field(box, "YOUTUBE", value(me, "youtubeUrl"), 300, false); button(box, "Başvurunu gönder", true, () -> request(true, token -> api.request("POST", "/api/profile/apply-artist", MaisApi.json("instagram", instagram.getText().toString().trim(), "spotify", spotify.getText().toString().trim(), "youtube", youtube.getText().toString().trim()), token), data -> { me.put("artistApplication", true); host.message("Başvurun alındı", "Sanatçı doğrulama isteğin web yönetimine iletildi."); host.navigate("profile"); })); }
    /**
     * The id is validated before it becomes part of the PUT path. Title, artist and lyrics go
     * through the same checks as new uploads before anything is sent.
     */
    private void editSong(JSONObject song) { String id = song.optString("id"); if (!validId(id)) return; accountSubscreen("Parçanı\ndüzenle.", "Web sitesi ve uygulamada aynı parça bilgileri görünür."); LinearLayout box = card(); EditText title = field(box, "PARÇA ADI", song.optString("title"), 160, false), artist = field(box, "SANATÇI", song.optString("artist"), 120, false), youtube = field(box, "YOUTUBE VİDEOSU", value(song, "youtubeUrl"), 300, false), lyrics = field(box, "ŞARKI SÖZLERİ / LRC", value(song, "lyricsLrc"), 60000, true); button(box, "Değişiklikleri kaydet", true, () -> { String nextTitle = title.getText().toString().trim(), nextArtist = artist.getText().toString().trim(), nextLyrics = lyrics.getText().toString(); String problem = songInputError(nextTitle, nextArtist, nextLyrics); if (!problem.isEmpty()) { host.message("Parçanın bilgilerini kontrol et", problem); return; } request(true, token -> api.request("PUT", "/api/songs/" + id, MaisApi.json("title", nextTitle, "artist", nextArtist, "youtubeUrl", youtube.getText().toString().trim(), "lyricsLrc", nextLyrics), token), data -> { host.message("Parçan güncellendi", "Değişikliklerin kaydedildi."); host.navigate("profile"); }); }); }
    private void uploadForm() {
        // Form values come from uploadDraft, and artist defaults to the account name. Picked files
        // and selected tags live in fields, so they survive leaving the form.
        accountSubscreen("Parçanı\nmüzik odasına taşı.", "MP3 veya WAV · en fazla 50 MB ve 30 dakika. Seçtiğin parça canlı sıraya eklenir."); LinearLayout box = card();
        uploadTitle = field(box, "PARÇA ADI", uploadDraft.getOrDefault("title", ""), 160, false);
        uploadArtist = field(box, "SANATÇI", uploadDraft.getOrDefault("artist", me.optString("name")), 120, false);
        audioLabel = text(audioFile == null ? "Ses dosyası seçilmedi" : audioName, 14, Design.MUTED); box.addView(audioLabel); button(box, "MP3 veya WAV seç", false, () -> pick(AUDIO_PICK, "audio/*"));
        coverLabel = text(coverFile == null ? "Kapak görseli isteğe bağlı" : coverName, 14, Design.MUTED); gap(box, 14); box.addView(coverLabel); button(box, "Kapak görseli seç", false, () -> pick(COVER_PICK, "image/*"));
        gap(box, 18); selectTags(box, "KATEGORİLER", new String[] { "Akustik", "Alternatif", "Arabesk", "Elektronik", "Hip-Hop / Rap", "Pop", "Rock", "R&B", "Klasik", "Caz / Blues" }, categories);
        selectTags(box, "TÜRLER", new String[] { "Türkçe Pop", "Türk Sanat Müziği", "Türk Halk Müziği", "Türkü", "Anadolu Rock", "Özgün Müzik", "Trap", "Drill", "Deep House", "Slow" }, genres);
        uploadYoutube = field(box, "YOUTUBE VİDEOSU (İSTEĞE BAĞLI)", uploadDraft.getOrDefault("youtube", ""), 300, false);
        uploadLyrics = field(box, "ŞARKI SÖZLERİ / LRC (İSTEĞE BAĞLI)", uploadDraft.getOrDefault("lyrics", ""), 60000, true);
        uploadConsent = new CheckBox(activity); uploadConsent.setText("Bu parçayı paylaşma hakkına sahibim ve müzik odasında yayınlanmasına izin veriyorum."); uploadConsent.setChecked(Boolean.parseBoolean(uploadDraft.getOrDefault("consent", "false"))); uploadConsent.setTextColor(Design.MUTED); uploadConsent.setTextSize(13); uploadConsent.setButtonTintList(android.content.res.ColorStateList.valueOf(Design.ACCENT)); box.addView(uploadConsent);
        // The clear button deletes the draft and temp files, then draws the form again empty.
        button(box, "Parçayı sıraya ekle", true, this::submitUpload); button(box, "Taslağı temizle", false, () -> { clearUpload(); uploadForm(); });
    }
    /**
     * Checks run in order and the first failure is returned; an empty string means the input is
     * valid. Lyrics are not trimmed, so their length includes whitespace.
     */
    private static String songInputError(String title, String artist, String lyrics) { if (title.isEmpty() || artist.isEmpty()) return "Parça adını ve sanatçıyı ekle."; if (title.length() > 160) return "Parça adı en fazla 160 karakter olabilir."; if (artist.length() > 120) return "Sanatçı adı en fazla 120 karakter olabilir."; if (lyrics.length() > 60000) return "Şarkı sözleri en fazla 60.000 karakter olabilir."; return ""; }
    /**
     * Each checkbox writes straight into the shared set. LinkedHashSet keeps the order in which
     * tags were selected, and submitUpload sends them in that order.
     */
    private void selectTags(LinearLayout box, String label, String[] values, Set<String> target) { box.addView(Design.kicker(activity, label)); gap(box, 8); for (String item : values) { CheckBox check = new CheckBox(activity); check.setText(item); check.setTextSize(13); check.setTextColor(Design.MUTED); check.setMinHeight(dp(44)); check.setButtonTintList(android.content.res.ColorStateList.valueOf(Design.ACCENT)); check.setChecked(target.contains(item)); check.setOnCheckedChangeListener((ignored, selected) -> { if (selected) target.add(item); else target.remove(item); }); box.addView(check); } gap(box, 16); }
    /**
     * ACTION_OPEN_DOCUMENT with a read grant lets activityResult open the returned URI through the
     * content resolver.
     */
    private void pick(int code, String type) { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivityForResult(intent, code); }
    /**
     * Returns true for both pick codes even when the result is ignored, for example a cancelled
     * pick or a signed-out user, so the host treats it as handled.
     */
    boolean activityResult(int code, int result, Intent data) {
        if (code != AUDIO_PICK && code != COVER_PICK) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && !destroyed && authenticated()) {
            int current = generation; int screenCurrent = screenGeneration; Uri uri = data.getData(); boolean audio = code == AUDIO_PICK;
            // The picked document is copied into the cache and checked before it becomes part of the draft.
            executor.execute(() -> { File temp = null; try { String displayName = ""; try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) { if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0); } String name = displayName == null ? "" : displayName; String lower = name.toLowerCase(Locale.ROOT); String type; int duration = 0;
                if (audio) { if (!lower.endsWith(".mp3") && !lower.endsWith(".wav")) throw new UserInputException("MP3 veya WAV dosyası seç."); type = lower.endsWith(".wav") ? "audio/wav" : "audio/mpeg"; } else { if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp"))) throw new UserInputException("JPG, PNG veya WebP kapak seç."); type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".webp") ? "image/webp" : "image/jpeg"; }
                // Copying stops as soon as the running total goes over 52,428,800 bytes (50 ×
                // 1,048,576) for audio or 5,242,880 for covers, so oversized files are never fully
                // copied.
                temp = File.createTempFile("mais-platform-", audio ? ".audio" : ".cover", activity.getCacheDir()); long limit = audio ? 52428800L : 5242880L; long copied = 0; try (InputStream in = activity.getContentResolver().openInputStream(uri); java.io.OutputStream out = new FileOutputStream(temp)) { if (in == null) throw new IOException(); byte[] buffer = new byte[65536]; int read; while ((read = in.read(buffer)) != -1) { copied += read; if (copied > limit) throw new UserInputException(audio ? "Ses dosyası en fazla 50 MB olabilir." : "Kapak en fazla 5 MB olabilir."); out.write(buffer, 0, read); } }
                // The duration is rounded up to whole seconds, so 61,001 ms gives 62. A missing
                // duration makes parseLong throw, which is reported as a generic error; anything
                // over 1,800 seconds is rejected.
                if (copied == 0) throw new UserInputException("Boş dosya seçilemez."); if (audio) { MediaMetadataRetriever metadata = new MediaMetadataRetriever(); try { metadata.setDataSource(temp.getAbsolutePath()); long milliseconds = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); duration = (int) Math.ceil(milliseconds / 1000d); if (duration <= 0) throw new UserInputException("Ses dosyası okunamadı."); if (duration > 1800) throw new UserInputException("Ses dosyası en fazla 30 dakika olabilir."); } finally { metadata.release(); } }
                else { BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(temp.getAbsolutePath(), options); if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 12000 || options.outHeight > 12000) throw new UserInputException("Kapak görseli okunamadı."); }
                // The file is kept only if the session and screen are unchanged; otherwise the
                // temp copy is deleted so it does not stay in the cache.
                File finalTemp = temp; int finalDuration = duration; main.post(() -> { if (!destroyed && current == generation && screenCurrent == screenGeneration) setUploadFile(audio, finalTemp, name, type, finalDuration); else finalTemp.delete(); }); }
                catch (Exception error) { if (temp != null) temp.delete(); main.post(() -> { if (!destroyed && current == generation && screenCurrent == screenGeneration) host.message("Dosya seçilemedi", safeError(error)); }); } });
        } return true;
    }
    /**
     * Picking a new file deletes the previous temp file and forgets its completed upload, so the
     * next submit uploads the new file.
     */
    private void setUploadFile(boolean audio, File file, String name, String type, int duration) { synchronized (uploadLock) { if (audio) { audioUpload = null; if (audioFile != null) audioFile.delete(); audioFile = file; audioName = name; audioType = type; audioDuration = duration; } else { coverUpload = null; if (coverFile != null) coverFile.delete(); coverFile = file; coverName = name; coverType = type; } } if (audio && audioLabel != null) audioLabel.setText(name + " · " + clock(duration)); else if (!audio && coverLabel != null) coverLabel.setText(name); }
    /**
     * Throws when the session changed or the picked file was replaced during an upload step.
     * Submit's error path then drops the error silently after a session change, or reports it when
     * only the file changed.
     */
    private void ensureUploadCurrent(int current, String token, File expected, boolean audio) throws InterruptedIOException { if (destroyed || current != generation || !token.equals(session) || expected != (audio ? audioFile : coverFile)) throw new InterruptedIOException(); }
    // Reuses an earlier upload of the same unchanged file for the same account.
    private String uploadedKey(int current, String token, String owner, File file, boolean audio, String filename, String contentType) throws Exception {
        // The cached key is reused only for the same unchanged file and the same owner; otherwise
        // the stale record is cleared before a new reservation is made.
        ensureUploadCurrent(current, token, file, audio); synchronized (uploadLock) { CompletedUpload completed = audio ? audioUpload : coverUpload; if (completed != null && completed.matches(file, owner)) return completed.key; if (audio) audioUpload = null; else coverUpload = null; }
        JSONObject reservation = (JSONObject) api.request("POST", "/api/upload-url", MaisApi.json("filename", filename, "contentType", contentType, "size", file.length()), token);
        ensureUploadCurrent(current, token, file, audio); String uploadUrl = reservation.getString("uploadUrl"), signedContentType = reservation.getString("contentType"), key = reservation.getString("key");
        // The signed address must parse through storageUri, its host must end with the shown
        // storage suffix, its query must carry an X-Amz-Signature parameter, and the key must not
        // be empty; otherwise the upload is refused.
        URI uploadUri = PlatformApi.storageUri(uploadUrl); if (!uploadUri.getHost().endsWith(".r2.cloudflarestorage.com") || uploadUri.getRawQuery() == null || !uploadUri.getRawQuery().contains("X-Amz-Signature=") || key.isEmpty()) throw new IOException("Invalid upload response");
        // The completion record is stored under the lock only after checking again that this file
        // is still the current draft file.
        uploadTransport.upload(uploadUrl, file, signedContentType); synchronized (uploadLock) { ensureUploadCurrent(current, token, file, audio); CompletedUpload completed = new CompletedUpload(file, owner, key); if (audio) audioUpload = completed; else coverUpload = completed; } return key;
    }
    private void submitUpload() {
        // Signed-out users are sent to login; a busy state just ignores the tap.
        if (busy || !authenticated()) { if (!authenticated()) loginNeeded(); return; }
        if (audioFile == null || audioDuration <= 0) { host.message("Parçanın bilgilerini tamamla", "Ses dosyasını, parça adını ve sanatçıyı ekle."); return; }
        String title = uploadTitle.getText().toString().trim(), artist = uploadArtist.getText().toString().trim(), lyrics = uploadLyrics.getText().toString(); String problem = songInputError(title, artist, lyrics); if (!problem.isEmpty()) { host.message("Parçanın bilgilerini kontrol et", problem); return; }
        if (audioDuration > 1800) { host.message("Ses dosyasını kontrol et", "Ses dosyası en fazla 30 dakika olabilir."); return; }
        // Checks the files again on the cached copies, because their size could have changed since
        // they were picked.
        if (audioFile.length() == 0 || audioFile.length() > 52428800 || coverFile != null && (coverFile.length() == 0 || coverFile.length() > 5242880)) { host.message("Dosyaları kontrol et", "Ses dosyası en fazla 50 MB, kapak en fazla 5 MB olabilir. Boş dosya seçilemez."); return; }
        if (!uploadConsent.isChecked()) { host.message("Yayın iznini onayla", "Parçayı paylaşma hakkına sahip olduğunu onaylamalısın."); return; }
        // The session, owner and file state are captured so the worker uses the values from the
        // moment of the tap.
        int current = generation; String token = session; String owner = value(me, "id"); File audio = audioFile, cover = coverFile; String audioFilename = audioName, audioMime = audioType, coverFilename = coverName, coverMime = coverType;
        // Tags are sent in the order they were selected.
        JSONObject body = MaisApi.json("title", title, "artist", artist, "durationSec", audioDuration, "categories", new JSONArray(categories), "genres", new JSONArray(genres), "lyricsLrc", lyrics, "youtubeUrl", uploadYoutube.getText().toString().trim()); busy = true; host.message("Parçan yükleniyor", "Bu ekranı açık tut. Yükleme tamamlanınca parçan canlı sıraya eklenecek.");
        executor.execute(() -> {
            // Audio is uploaded first, then the optional cover, then the song is created. Both
            // files are checked again right before the final POST.
            try { body.put("fileKey", uploadedKey(current, token, owner, audio, true, audioFilename, audioMime)); if (cover != null) body.put("coverKey", uploadedKey(current, token, owner, cover, false, coverFilename, coverMime)); ensureUploadCurrent(current, token, audio, true); if (cover != null) ensureUploadCurrent(current, token, cover, false); api.request("POST", "/api/songs", body, token);
                // On success the draft and temp files are cleared and the user returns to the
                // profile.
                main.post(() -> { if (destroyed || current != generation || !token.equals(session)) return; busy = false; clearUpload(); host.message("Parçan sıraya eklendi", "Web sitesi ve uygulamadaki müzik odasında aynı sıra kullanılıyor."); host.navigate("profile"); }); }
            catch (Exception error) { main.post(() -> { if (destroyed || current != generation || !token.equals(session)) return; busy = false; host.message("Parçan yüklenemedi", safeError(error)); }); }
            finally { if (destroyed || current != generation) { audio.delete(); if (cover != null) cover.delete(); } }
        });
    }
    /**
     * A form without files and with empty title, lyrics and YouTube fields clears the draft;
     * artist is left out of this test because it is prefilled.
     */
    private void rememberUpload() { if (uploadTitle == null || !uploadTitle.isAttachedToWindow()) return; if (audioFile == null && coverFile == null && uploadTitle.length() == 0 && uploadLyrics.length() == 0 && uploadYoutube.length() == 0) { uploadDraft.clear(); return; } uploadDraft.put("title", uploadTitle.getText().toString()); uploadDraft.put("artist", uploadArtist.getText().toString()); uploadDraft.put("youtube", uploadYoutube.getText().toString()); uploadDraft.put("lyrics", uploadLyrics.getText().toString()); uploadDraft.put("consent", String.valueOf(uploadConsent.isChecked())); }
    /**
     * Deletes both temp files under the lock, so an upload worker cannot record a completion for a
     * file that is being removed.
     */
    private void clearUpload() { uploadDraft.clear(); uploadTitle = uploadArtist = uploadYoutube = uploadLyrics = null; uploadConsent = null; audioLabel = coverLabel = null; synchronized (uploadLock) { audioUpload = coverUpload = null; if (audioFile != null) audioFile.delete(); if (coverFile != null) coverFile.delete(); audioFile = coverFile = null; } audioName = coverName = ""; audioDuration = 0; categories.clear(); genres.clear(); }

    private void socialLinks(LinearLayout box, JSONObject user) { String[][] all = { { "Instagram", "instagramUrl" }, { "Spotify", "spotifyUrl" }, { "YouTube", "youtubeUrl" } }; for (String[] item : all) { String url = value(user, item[1]); if (url.startsWith("https://")) button(box, item[0] + " hesabını aç", false, () -> openWeb(url)); } }
    /**
     * Opens only https links that have a host and no user info. A rejected link and a missing
     * browser both show the same message.
     */
    private void openWeb(String value) { try { Uri uri = Uri.parse(value); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IllegalArgumentException(); activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception ignored) { host.message("Bağlantı açılamadı", "Telefonda bir tarayıcı bulunamadı."); } }
    /**
     * Accepts 1–128 letters, digits, underscores or hyphens: "abc_1" passes, while "a/b" and ""
     * fail.
     */
    static boolean validId(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,128}"); }
    /**
     * Hosts must match exactly, so for example m.youtube.com is rejected; unparsable values return
     * false.
     */
    static boolean validYoutube(String value) { try { Uri uri = Uri.parse(value); String host = uri.getHost(); return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && host != null && (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("youtu.be")); } catch (Exception ignored) { return false; } }
    /**
     * Restarts the progress tick, and restarts the radio or chat polling only for the screen that
     * is showing.
     */
    void onResume() { resumed = true; main.removeCallbacks(tick); main.post(tick); if (route.equals("music") && radioTitle != null) pollRadio(); if (chatMessages != null) main.post(chatPoll); }
    /**
     * Leaving the foreground always stops audio, and the user must tap play again after resuming.
     */
    void onPause() { resumed = false; wantsAudio = false; releasePlayer(); main.removeCallbacks(poll); main.removeCallbacks(chatPoll); main.removeCallbacks(tick); if (radioButton != null) radioButton.setText("Dinlemeye başla"); }
    /**
     * Setting destroyed first makes the pause report queued by onPause return without sending, and
     * the generation bump turns away any results still in flight. Both executors are then shut
     * down with interrupts.
     */
    void onDestroy() { destroyed = true; generation++; onPause(); executor.shutdownNow(); listeningExecutor.shutdownNow(); clearUpload(); session = ""; me = new JSONObject(); }
}
