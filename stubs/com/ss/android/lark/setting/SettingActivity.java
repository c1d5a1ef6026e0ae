/*
 * Stand-in for the host app's settings screen: a column of setting rows, one TextView each, as
 * the content view.
 */
package com.ss.android.lark.setting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (String title : new String[] {"账号与安全", "通用"}) {
            TextView row = new TextView(this);
            row.setText(title);
            rows.addView(row);
        }
        setContentView(rows);
    }
}
