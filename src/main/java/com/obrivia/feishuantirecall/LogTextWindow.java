/*
 * Trims log text for display to at most MAX_CHARS characters and MAX_LINES lines, keeping the tail
 * when the newest entries are at the end and the head otherwise, and adds a folding notice
 * whenever text was cut.
 */
package com.obrivia.feishuantirecall;

/** 截取日志的显示窗口，超出字符或行数上限的部分折叠。 */
final class LogTextWindow {
    static final int MAX_CHARS = 30_000;
    static final int MAX_LINES = 600;

    private LogTextWindow() {
    }

    static String display(String source, boolean newestAtEnd) {
        String text = source == null ? "" : source;
        if (text.isEmpty()) return "暂无日志";
        if (newestAtEnd) {
            int start = Math.max(0, text.length() - MAX_CHARS);
            // Steps past a split surrogate pair so the kept text never starts with half a
            // character.
            if (start > 0 && Character.isLowSurrogate(text.charAt(start))) start++;
            int lines = 0;
            for (int i = text.length() - 1; i >= start; i--) {
                // A trailing newline isn't counted, so 600 full lines ending in a newline all stay
                // visible.
                if (text.charAt(i) == '\n' && i != text.length() - 1
                        && ++lines >= MAX_LINES) {
                    start = i + 1;
                    break;
                }
            }
            return (start > 0 ? "较早内容已折叠，复制可获取完整快照。\n\n" : "")
                    + text.substring(start);
        }
        int end = Math.min(text.length(), MAX_CHARS);
        // Steps back before a high surrogate so the head never ends with half a character.
        if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        int lines = 0;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n' && ++lines >= MAX_LINES) {
                end = i + 1;
                break;
            }
        }
        return end < text.length()
                ? text.substring(0, end) + "\n\n较早内容已折叠，复制可获取完整快照。"
                : text;
    }
}
