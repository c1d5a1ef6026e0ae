package com.obrivia.feishuantirecall;

/** Scheduled archive update: on or off, and every how many minutes (1 to 10080). */
final class ArchiveOptions {
    static final int DEFAULT_MINUTES = 60;
    final boolean enabled;
    final int minutes;

    ArchiveOptions(boolean enabled, int minutes) {
        if (minutes < 1 || minutes > 10080) throw new IllegalArgumentException("minutes");
        this.enabled = enabled;
        this.minutes = minutes;
    }
}
