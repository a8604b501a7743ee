/*
 * Declares the update lifecycle callbacks: a manual or automatic check, activity results, resume
 * and destroy.
 */
package com.drarafen.mais.nativeapp;

import android.content.Intent;

interface AppUpdates {
    void check(boolean manual);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onResume();
    void onDestroy();
}
