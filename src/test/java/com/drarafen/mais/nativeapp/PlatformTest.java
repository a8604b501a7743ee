/*
 * Drives MainActivity under Robolectric through whole user flows against the stub server, finding,
 * reading and tapping views by their exact visible text through Ui. Before each test, start()
 * launches a fresh stub process and then builds a new activity. After each test, stop() ends that
 * process, so votes, edits and sessions made in one test do not reach the next. The sign-in
 * helpers go through the profile tab's email form. signInAs then waits until the profile has
 * finished loading, so later taps never hit a half-filled screen.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The platform jobs, run from MainActivity against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * root is the activity window's decor view, so every Ui search walks all shown TextViews of
     * the activity's screen.
     */
    private MainActivity activity; private View root;

    /**
     * The stub is started before the activity is built, so requests the app makes during setup
     * already find the server listening.
     */
    @Before public void start() throws Exception { Stub.start(); activity = Robolectric.buildActivity(MainActivity.class).setup().get(); root = activity.getWindow().getDecorView(); }
    /**
     * Ends the stub process so that the next test's start() begins from a new one.
     */
    @After public void stop() { Stub.stop(); }

    /**
     * Polls, within Ui's 40-second limit, until part appears anywhere in the screen text; the
     * quoted form only labels the timeout message.
     */
    private void waitText(String part) { Ui.waitFor("'" + part + "'", () -> Ui.text(root).contains(part)); }

    /**
     * Fills a field by its label: it walks the shown TextViews in tree order and writes value into
     * the view right after the first exact match, so each label must sit directly before its
     * input. The loop stops one short of the end, so a label that is the last view falls through
     * to the AssertionError. It is static so that SubmissionTest can reuse it.
     */
    static void type(View root, String label, String value) {
        List<TextView> views = Ui.views(root, new ArrayList<>());
        for (int i = 0; i < views.size() - 1; i++) if (views.get(i).getText().toString().equals(label)) { views.get(i + 1).setText(value); return; }
        throw new AssertionError("No field " + label);
    }

    /**
     * Only submits the email form and returns; callers must wait for the error dialog or the
     * profile themselves.
     */
    private void signIn(String email, String password) {
        Ui.tap(root, "Profil"); Ui.tap(root, "E-postayla giriş yap");
        type(root, "E-POSTA ADRESİN", email); type(root, "ŞİFREN", password); Ui.tap(root, "Hesabına giriş yap");
    }

    /**
     * Sign-in counts as done only once the display name shows and the loading text "Hesap
     * bilgileri yükleniyor…" has gone.
     */
    private void signInAs(String email, String password, String name) { signIn(email, password); waitText(name); Ui.waitFor("own songs", () -> !Ui.text(root).contains("Hesap bilgileri yükleniyor…")); }

    /**
     * In the seed data the first chart row shows "01 / 1 OY" and the second shows "02 / 0 OY". A
     * signed-in vote on the second row succeeds once, and a repeat vote is refused with a dialog.
     * Reopening the chart then shows "02 / 1 OY", so the vote was counted exactly once.
     */
    @Test public void chartsRankSongsAndCountAVoteOnce() {
        Ui.tap(root, "Top 10 parçayı keşfet"); waitText("01 / 1 OY");
        String chart = Ui.text(root);
        // Comparing the two indexOf results asserts the ranking: the first title must come earlier
        // in the screen text than the second.
        assertTrue(chart, chart.indexOf("Gece Treni") < chart.indexOf("Kıyı") && chart.contains("02 / 0 OY") && chart.contains("YouTube videosunu aç"));
        signInAs("deniz@mais.example", "deniz-sifre", "Deniz Kaya");
        Ui.tap(root, "Keşfet"); Ui.tap(root, "Top 10 parçayı keşfet"); waitText("01 / 1 OY");
        List<TextView> votes = new ArrayList<>();
        // Vote buttons are gathered in screen order, so index 1 is the button on the second chart
        // row.
        for (TextView view : Ui.views(root, new ArrayList<>())) if (view.getText().toString().equals("Bu parçaya oy ver")) votes.add(view);
        votes.get(1).performClick(); Ui.waitForDialog("Oyun kaydedildi"); Ui.closeDialog();
        votes.get(1).performClick(); Ui.waitForDialog("Bu parçaya zaten oy verdin."); Ui.closeDialog();
        // The chart is left and reopened so the count shown is reloaded from the server and does
        // not come from the screen already built.
        Ui.tap(root, "Keşfete dön"); Ui.tap(root, "Top 10 parçayı keşfet"); waitText("02 / 1 OY");
    }

    /**
     * A listener's row in the community list must open a public profile that lists only the songs
     * that user shared. The top listener's profile must show the verified-artist badge and a
     * social link button.
     */
    @Test public void communityOpensAPublicProfile() {
        Ui.tap(root, "Dinleyiciler ve paylaşanlar"); waitText("1. Deniz Kaya · 12 parça dinledi");
        assertTrue(Ui.text(root).contains("1. Deniz Kaya · 1 oy aldı"));
        Ui.tap(root, "2. Ece Aydın · 4 parça dinledi"); waitText("Paylaştığı parçalar");
        String profile = Ui.text(root);
        assertTrue(profile, profile.contains("Ece Aydın") && profile.contains("Kıyı") && !profile.contains("Gece Treni"));
        Ui.tap(root, "Keşfete dön"); Ui.tap(root, "Dinleyiciler ve paylaşanlar"); waitText("1. Deniz Kaya · 12 parça dinledi"); Ui.tap(root, "1. Deniz Kaya · 12 parça dinledi");
        waitText("DOĞRULANMIŞ SANATÇI"); assertTrue(Ui.text(root).contains("Instagram hesabını aç"));
    }

    /**
     * Playing the live song must earn one credited listen. The profile line goes from "1 yükleme
     * hakkı · 4 dinleme" to "· 5 dinleme", and the song appears in the listening history.
     */
    @Test public void musicRoomPlaysTheLiveSongAndCreditsTheListener() throws Exception {
        signInAs("ece@mais.example", "ece-sifre", "Ece Aydın");
        assertTrue(Ui.text(root).contains("1 yükleme hakkı · 4 dinleme"));
        // Registers a 27,000 ms fake media file for the song's URL with ShadowMediaPlayer, so the
        // player can prepare and play it without a network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("https://media.r2.dev/seed/s1.mp3")), new ShadowMediaPlayer.MediaInfo(27_000, 0));
        Ui.tap(root, "Müzik"); waitText("Gece Treni"); waitText("Son tren kalkıyor");
        assertTrue(Ui.text(root).contains("Deniz Kaya"));
        Ui.tap(root, "Dinlemeye başla"); waitText("Duraklat");
        // Each of the 18 rounds advances the main looper's clock by one second and also sleeps one
        // real second, so 18 seconds pass on both clocks before the pause.
        for (int second = 0; second < 18; second++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(1000); }
        Ui.tap(root, "Duraklat"); Thread.sleep(500);
        Ui.tap(root, "Profil"); waitText("1 yükleme hakkı · 5 dinleme");
        Ui.tap(root, "Dinleme geçmişin"); waitText("Gece Treni");
    }

    /**
     * After a message is sent in the music room chat, it must come back prefixed with the sender's
     * display name, and the online count must read 1 for the single connected user.
     */
    @Test public void chatSendsAndShowsAMessage() {
        signInAs("ece@mais.example", "ece-sifre", "Ece Aydın");
        Ui.tap(root, "Müzik"); Ui.tap(root, "Canlı sohbet"); waitText("kişi çevrimiçi");
        type(root, "MESAJIN", "Merhaba oda!"); Ui.tap(root, "Mesajı gönder");
        waitText("Ece Aydın: Merhaba oda!"); assertTrue(Ui.text(root).contains("1 kişi çevrimiçi"));
    }

    /**
     * A wrong password must raise the error dialog and leave the form usable. Signing in again
     * with the right password must show the email, "3 yükleme hakkı · 12 dinleme" and one of the
     * user's own songs.
     */
    @Test public void emailSignInAndAWrongPassword() {
        signIn("deniz@mais.example", "yanlış"); Ui.waitForDialog("E-posta adresi veya şifre hatalı."); Ui.closeDialog();
        signInAs("deniz@mais.example", "deniz-sifre", "Deniz Kaya");
        String profile = Ui.text(root);
        assertTrue(profile, profile.contains("deniz@mais.example") && profile.contains("3 yükleme hakkı · 12 dinleme") && profile.contains("Pusula"));
    }

    /**
     * Calling Stub.start() again stops the server and restarts it from the seed. The session the
     * app holds is then no longer known, and the next profile load must show the expired-session
     * dialog and the signed-out prompt.
     */
    @Test public void anExpiredSessionAsksForSignInAgain() throws Exception {
        signInAs("deniz@mais.example", "deniz-sifre", "Deniz Kaya");
        Stub.start(); Ui.tap(root, "Keşfet"); Ui.tap(root, "Profil");
        Ui.waitForDialog("Oturum sona erdi"); assertTrue(Ui.text(root).contains("Hesabını bağla."));
    }

    /**
     * AccountManager's shadow is given an account and an ID token for the stub's client audience,
     * and the test answers the account chooser with that account. The profile must then show the
     * new user with 3 upload rights and 0 listens. Signing out must reset googleIdToken() to an
     * empty string.
     */
    @Test public void googleSignInReachesTheProfileAndSignOutReturns() throws Exception {
        Account account = new Account("ada@gmail.com", "com.google");
        // exp is one hour ahead in epoch seconds; for example, a clock of 1,700,000,000,000 ms
        // gives exp 1,700,003,600.
        String payload = new JSONObject().put("aud", "mais-stub.apps.googleusercontent.com").put("sub", "1001").put("email", "ada@gmail.com").put("name", "Ada Yılmaz").put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
        // The token has three dot-separated parts: a fixed header segment, the claims in unpadded
        // URL-safe Base64 without line breaks, and an empty signature.
        String idToken = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, "audience:server:client_id:mais-stub.apps.googleusercontent.com", idToken);
        Ui.tap(root, "Profil"); Ui.tap(root, "Google ile giriş yap");
        // The chooser is started for a result. The test polls until it is recorded, then answers
        // it with RESULT_OK and the account name and type in AccountManager's standard extras.
        Ui.waitFor("account chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@gmail.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        waitText("Ada Yılmaz"); waitText("3 yükleme hakkı · 0 dinleme");
        assertEquals(idToken, activity.googleIdToken());
        Ui.tap(root, "Hesabından çıkış yap");
        assertTrue(Ui.text(root).contains("Hesabını bağla.")); assertEquals("", activity.googleIdToken());
    }

    /**
     * One user votes for another user's song and renames one of their own songs. The other user
     * then sees the vote notification change from the unread to the read colour, edits their
     * display name and sends an artist verification application. That application must then show
     * as under review, with the submitted links kept in its fields.
     */
    @Test public void profileJobsReachTheServer() {
        signInAs("deniz@mais.example", "deniz-sifre", "Deniz Kaya");
        Ui.tap(root, "Keşfet"); Ui.tap(root, "Top 10 parçayı keşfet"); waitText("Kıyı");
        List<TextView> votes = new ArrayList<>();
        for (TextView view : Ui.views(root, new ArrayList<>())) if (view.getText().toString().equals("Bu parçaya oy ver")) votes.add(view);
        votes.get(1).performClick(); Ui.waitForDialog("Oyun kaydedildi"); Ui.closeDialog();
        Ui.tap(root, "Profil"); waitText("Pusula"); Ui.tap(root, "Parçayı düzenle");
        type(root, "PARÇA ADI", "Pusula (Akustik)"); Ui.tap(root, "Değişiklikleri kaydet"); Ui.waitForDialog("Parçan güncellendi"); Ui.closeDialog();
        waitText("Pusula (Akustik)");
        Ui.tap(root, "Hesabından çıkış yap");
        signInAs("ece@mais.example", "ece-sifre", "Ece Aydın");
        Ui.tap(root, "Bildirimler"); waitText("Deniz Kaya «Kıyı» parçana oy verdi.");
        // The unread notification is drawn in 0xfff2ebe1 and a read one in 0xffb0ada8; these text
        // colours are how the test tells the two states apart.
        assertEquals(0xfff2ebe1, Ui.find(root, "Deniz Kaya «Kıyı» parçana oy verdi.").getCurrentTextColor());
        Ui.tap(root, "Tümünü okundu işaretle");
        // The notification view is looked up again on every poll instead of reusing the one whose
        // colour was checked above.
        Ui.waitFor("read notification", () -> Ui.text(root).contains("parçana oy verdi.") && Ui.find(root, "Deniz Kaya «Kıyı» parçana oy verdi.").getCurrentTextColor() == 0xffb0ada8);
        Ui.tap(root, "Profiline dön"); Ui.tap(root, "Profilini düzenle");
        type(root, "GÖRÜNEN ADIN", "Ece A."); Ui.tap(root, "Profilini kaydet"); Ui.waitForDialog("Profilin güncellendi"); Ui.closeDialog();
        waitText("Ece A.");
        Ui.tap(root, "Sanatçı doğrulama başvurusu");
        type(root, "INSTAGRAM", "https://instagram.com/ece"); type(root, "SPOTIFY", "https://open.spotify.com/artist/ece"); type(root, "YOUTUBE", "https://youtube.com/@ece");
        Ui.tap(root, "Başvurunu gönder"); Ui.waitForDialog("Başvurun alındı"); Ui.closeDialog();
        // The test waits for the loading text to clear before reopening the form, so it reads the
        // application state as reloaded after sending.
        Ui.waitFor("own songs", () -> !Ui.text(root).contains("Hesap bilgileri yükleniyor…")); Ui.tap(root, "Sanatçı doğrulama başvurusu");
        assertTrue(Ui.text(root).contains("Başvurun incelemede.")); assertEquals("https://instagram.com/ece", ((EditText) Ui.find(root, "https://instagram.com/ece")).getText().toString());
    }
}
