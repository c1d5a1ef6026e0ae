package com.obrivia.feishuantirecall;

import android.view.View;
import android.widget.TextView;

/**
 * One message time label: the host's own text and visibility, kept so they can be put back, and
 * whether a click switched it to the host's text.
 */
class MessageTimeLabel {
    /** The label as it stood before a click. */
    static final class Click {
        final CharSequence text;
        final int visibility;

        Click(CharSequence text, int visibility) {
            this.text = text;
            this.visibility = visibility;
        }
    }

    final long seconds;
    /** The visibility the host asked for last. */
    int visibility;
    private CharSequence original;
    private CharSequence shown;
    private boolean showOriginal;

    MessageTimeLabel(long seconds, TextView current) {
        this.seconds = seconds;
        this.visibility = current.getVisibility();
        this.original = current.getText();
    }

    /** A label that the host left without text keeps the formatted time. */
    void apply(TextView tv, boolean always, boolean formatting, String pattern) {
        if (original.length() == 0 || formatting && !showOriginal) {
            shown = MessageTimeFormat.format(seconds, pattern);
            if (shown.length() > 0) tv.setText(shown);
        } else if (shown != null && shown.toString().contentEquals(tv.getText())) {
            tv.setText(original);
            shown = null;
        }
        tv.setVisibility(always ? View.VISIBLE : visibility);
    }

    void restore(TextView tv) {
        if (shown != null && shown.toString().contentEquals(tv.getText())) tv.setText(original);
        shown = null;
        tv.setVisibility(visibility);
    }

    Click beforeClick(TextView tv) {
        return new Click(tv.getText(), tv.getVisibility());
    }

    /**
     * A click on a formatted label switches between the formatted and the host's text and is
     * consumed. A click whose host handler changed the label leaves the host's result; one on a
     * label without host text leaves the formatted time.
     */
    boolean afterClick(TextView tv, Click before, boolean always, boolean formatting, String pattern) {
        if (!before.text.toString().contentEquals(tv.getText()) || before.visibility != tv.getVisibility()) {
            original = tv.getText();
            return false;
        }
        if (original.length() == 0) return true;
        if (!formatting) return always;
        showOriginal = !showOriginal;
        apply(tv, always, formatting, pattern);
        return true;
    }
}
