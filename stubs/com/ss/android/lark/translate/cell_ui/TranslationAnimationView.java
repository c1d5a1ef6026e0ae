/*
 * Stand-in for the host app's translation loading view: a() stops the loading animation, b()
 * tells whether it runs, c() starts it.
 */
package com.ss.android.lark.translate.cell_ui;

import android.content.Context;
import android.view.View;

public class TranslationAnimationView extends View {
    private boolean running;

    public TranslationAnimationView(Context context) {
        super(context);
    }

    public void a() { running = false; }
    public boolean b() { return running; }
    public void c() { running = true; }
}
