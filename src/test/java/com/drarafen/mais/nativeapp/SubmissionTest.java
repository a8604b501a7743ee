/*
 * Walks the weekly submission form as a Google-signed-in user and checks its refusals in order. A
 * submit with no MP3 is refused first, then one without the publishing consent, then one stopped
 * by the integrity gate while the stub runs. With the stub stopped, the last submit gets the
 * configuration message. One activity keeps the sign-in, the typed fields and the picked file
 * across these attempts, so the steps only work in this order.
 */
package com.drarafen.mais.nativeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weekly submission form up to the Play Integrity gate, against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest {
    /**
     * The stub is started inside the test, so only stopping it is left to this hook.
     */
    @After public void stop() { Stub.stop(); }

    @Test public void filledFormReachesTheIntegrityGate() throws Exception {
        Stub.start(); Robolectric.setupContentProvider(UploadTest.Documents.class, "docs");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); View root = activity.getWindow().getDecorView();
        Account account = new Account("ada@gmail.com", "com.google");
        String claims = new JSONObject().put("aud", "mais-stub.apps.googleusercontent.com").put("sub", "1001").put("email", "ada@gmail.com").put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
        shadowOf(AccountManager.get(activity)).addAccount(account);
        // The token has a fixed header segment, claims in URL-safe Base64 and an empty signature;
        // unlike PlatformTest's token, these claims carry no name.
        AccountManager.get(activity).setAuthToken(account, "audience:server:client_id:mais-stub.apps.googleusercontent.com", "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + ".");

        Ui.tap(root, "Haftalık başvuru"); assertTrue(Ui.text(root).contains("Haftalık başvuruda Google hesabı gerekir."));
        Ui.tap(root, "Google ile giriş yap");
        Ui.waitFor("account chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@gmail.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Ui.waitFor("form", () -> Ui.text(root).contains("MP3 seçilmedi"));
        PlatformTest.type(root, "ADIN", "Ada Yılmaz"); PlatformTest.type(root, "PARÇA ADI", "İlk Kar"); PlatformTest.type(root, "SANATÇI", "Ada");

        // Submitting with fields filled but no file picked must raise the single-MP3 dialog.
        Ui.tap(root, "Başvuruyu gönder"); Ui.waitForDialog("Tek bir MP3 dosyası seç."); Ui.closeDialog();
        Uri mp3 = Uri.parse("content://docs/ilk-kar.mp3");
        // The shadow content resolver serves 4096 zero bytes for this URI, so the app can read a
        // file without a real one.
        shadowOf(activity.getContentResolver()).registerInputStream(mp3, new ByteArrayInputStream(new byte[4096]));
        Ui.tap(root, "MP3 seç");
        // Answers the file picker's result with the URI as the intent data, as a document picker
        // returns a single pick.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(mp3));
        Ui.waitFor("picked mp3", () -> Ui.text(root).contains("ilk-kar.mp3"));
        Ui.tap(root, "Başvuruyu gönder"); Ui.waitForDialog("Yayın iznini onayla"); Ui.closeDialog();

        ((CheckBox) Ui.find(root, "Bu parçayı paylaşma hakkına sahibim ve MAİS'te yayınlanmasına izin veriyorum.")).setChecked(true);
        // With the consent checked, the submit must stop at the blocked message, which
        // NativeIntegrity.attach raises when enforcement is on and no token can be obtained.
        Ui.tap(root, "Başvuruyu gönder"); Ui.waitForDialog(NativeIntegrity.BLOCKED_MESSAGE); Ui.closeDialog();
        // With the stub stopped, no health answer arrives. As RulesTest shows, a missing config
        // counts as enforce and invalid, which gives the configuration message.
        Stub.stop(); Ui.tap(root, "Başvuruyu gönder"); Ui.waitForDialog(NativeIntegrity.CONFIGURATION_MESSAGE);
    }
}
