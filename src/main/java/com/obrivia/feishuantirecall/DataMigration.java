package com.obrivia.feishuantirecall;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives LauncherActivity's activity results. Nothing in the app starts an activity for a
 * result yet, so there is no request code to handle.
 */
final class DataMigration {
    static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    private DataMigration() {}
}
