/*
 * Checks a downloaded update APK before it is installed. `verify` first requires the file's length
 * and SHA-256 to match the catalog. It then reads the archive's package info and the installed
 * app's package info and passes both to `validate`, which compares them with each other and with
 * the catalog. Last, `signerSet` turns each side's signing certificates into sets of SHA-256 hex
 * strings, and the two sets must be equal. Cancellation is checked after each chunk that is hashed
 * and between the later steps, and the checks reject with the `IOException` from
 * `DirectUpdateCatalog.invalid()`.
 */
package com.drarafen.mais.nativeapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

final class ApkUpdateVerifier {
    private final PackageManager packages;
    ApkUpdateVerifier(PackageManager packages) { this.packages = packages; }
    /**
     * Reads this app's own package with the signing flags so that `signerSet` finds certificates
     * for the installed side.
     */
    PackageInfo installed() throws PackageManager.NameNotFoundException {
        return packages.getPackageInfo(BuildConfig.APPLICATION_ID, signingFlags());
    }
    /**
     * On API 28 and up, the long version code is used, which includes the major part; older
     * devices only have the int `versionCode`.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                : info.versionCode;
    }
    void verify(File apk, DirectUpdateCatalog catalog, DirectUpdateClient.Cancellation cancellation) throws Exception {
        // The size check runs before hashing, so a file of the wrong length is rejected without
        // being read.
        if (!apk.isFile() || apk.length() != catalog.sizeBytes) throw DirectUpdateCatalog.invalid();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(apk)) {
            // The file is read in 64 KiB chunks, and `check()` runs after each chunk, so a cancel
            // stops hashing within one read.
            byte[] buffer = new byte[65536]; int read;
            while ((read = stream.read(buffer)) != -1) {
                cancellation.check(); digest.update(buffer, 0, read);
            }
        }
        // `DirectUpdateCatalog.parse` limits `catalog.sha256` to 64 lowercase hex characters, so
        // this string match relies on `hex` producing that same form.
        if (!catalog.sha256.equals(DirectUpdateClient.hex(digest.digest())))
            throw DirectUpdateCatalog.invalid();
        cancellation.check();
        // `getPackageArchiveInfo` returns null for an archive it cannot parse, and `validate`
        // rejects a null candidate.
        validate(packages.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags()),
                installed(), catalog, Build.VERSION.SDK_INT);
        cancellation.check();
    }
    /**
     * On API 28 and up the flag fills `signingInfo`; before that it fills `signatures`, and
     * `signerSet` reads the field that matches.
     */
    static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }
    /**
     * The candidate passes only if all of these hold: it is this same package, it has no split
     * names and is not debuggable, its version name and minSdk match the catalog, and its minSdk
     * is at most `sdkInt`. Its version code must also equal the catalog's and be strictly above
     * the installed one. For example, with installed 11 and catalog 12, a candidate at 12 passes,
     * but one at 11 or 13 fails.
     */
    @SuppressWarnings("deprecation")
    static void validate(PackageInfo candidate, PackageInfo installed, DirectUpdateCatalog catalog,
                         int sdkInt) throws IOException {
        if (candidate == null || installed == null || candidate.applicationInfo == null
                || !BuildConfig.APPLICATION_ID.equals(candidate.packageName)
                || !BuildConfig.APPLICATION_ID.equals(installed.packageName)
                || version(candidate) != catalog.versionCode
                || version(candidate) <= version(installed)
                || !catalog.versionName.equals(candidate.versionName)
                ||
        candidate.applicationInfo.minSdkVersion != catalog.minSdk
                || candidate.applicationInfo.minSdkVersion > sdkInt
                || (candidate.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || candidate.splitNames != null && candidate.splitNames.length != 0)
            throw DirectUpdateCatalog.invalid();
        // The update must be signed by exactly the same certificates as the installed app.
        Set<String> expected = signerSet(installed);
        Set<String> actual = signerSet(candidate);
        // Set equality ignores the order of the signers.
        if (expected.isEmpty() || !expected.equals(actual)) throw DirectUpdateCatalog.invalid();
    }
    @SuppressWarnings("deprecation")
    private static Set<String> signerSet(PackageInfo info) throws IOException {
        // The field is chosen by the device's real SDK level, not by the `sdkInt` argument of
        // `validate`.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        Set<String> signers = new HashSet<>();
        // A missing or empty signer list is rejected, so two empty sets can never count as a
        // match.
        if (signatures == null || signatures.length == 0) throw DirectUpdateCatalog.invalid();
        try {
            for (Signature signature : signatures) {
                if (signature == null) throw DirectUpdateCatalog.invalid();
                signers.add(DirectUpdateClient.hex(
                        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        } catch (GeneralSecurityException error) {
            throw DirectUpdateCatalog.invalid();
        }
        // Two signatures with the same digest collapse into one set entry, for example a length of
        // 2 with a set size of 1, and this is rejected.
        if (signers.size() != signatures.length) throw DirectUpdateCatalog.invalid();
        return signers;
    }
}
