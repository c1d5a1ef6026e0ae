/*
 * Reads a diagnostic log line by line, skips blank, placeholder and stack-trace lines, removes a
 * leading timestamp, and classifies each remaining line into a category with a fixed title and
 * description by keyword matching. Lines that produce the same key are merged into one Entry whose
 * count grows, so repeated events collapse; keys that embed the line text keep unrecognized and
 * failure lines apart. parse hands a Report newest-first to the caller, whose select and text
 * filter by one of the FILTERS labels and render plain text.
 */
package com.obrivia.feishuantirecall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts diagnostic traces into bounded, localized, UI-safe summaries. */
final class DiagLogSummary {
    /**
     * These labels are both the values stored in Entry.category and the filter names, so select
     * matches them by string equality; renaming one changes both roles.
     */
    static final String ALL = "全部", ERRORS = "异常", TIME = "消息时间", RECALL = "防撤回",
            READ = "已读控制", ARCHIVE = "成员档案", SYSTEM = "运行状态";
    /**
     * ALL and ERRORS work only as filters; classify never assigns either one as a category.
     */
    static final String[] FILTERS = {ALL, ERRORS, TIME, RECALL, READ, ARCHIVE, SYSTEM};

    /**
     * Limits Report.entries and each select result; groups beyond it are counted in omitted.
     */
    private static final int MAX_GROUPS = 180;
    /**
     * Matches month-day and hh:mm:ss with an optional four-digit year, '-' or '/' separators, a
     * space or 'T' before the time, and optional fractional seconds.
     */
    private static final Pattern STAMP = Pattern.compile(
            "(?:\\d{4}[-/])?\\d{2}[-/]\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?");

    private DiagLogSummary() {}

    static Report parse(String content) {
        // Access order: get on an existing key moves it to the end, so after the reverse below the
        // most recently seen group comes first.
        LinkedHashMap<String, Entry> groups = new LinkedHashMap<>(32, .75f, true);
        int records = 0, errors = 0;
        // Null is treated as empty; the resulting single empty line is skipped, giving a Report
        // with all counts zero.
        for (String part : (content == null ? "" : content).split("\\r?\\n")) {
            String line = part.trim();
            // Stack frames and cause lines are dropped so an exception is counted once, through
            // its message line.
            if (line.isEmpty() || "(暂无日志)".equals(line) || line.startsWith("at ")
                    || line.startsWith("Caused by:") || line.startsWith("... ")) continue;
            String time = "";
            Matcher matcher = STAMP.matcher(line);
            // A stamp counts only if it starts within the first 24 characters, so times quoted
            // later in a message stay in the text; "[MM-DD hh:mm:ss] text" becomes time "MM-DD
            // hh:mm:ss" and line "text".
            if (matcher.find() && matcher.start() < 24) {
                time = matcher.group();
                line = line.substring(matcher.end()).replaceFirst("^[\\] :]+", "");
            }
            Entry event = classify(line, time);
            // records counts every kept line, duplicates included, and errors counts each failure
            // line, repeats included.
            records++;
            if (event.error) errors++;
            Entry old = groups.get(event.key);
            // The first Entry keeps its title and description; later lines only add to count and
            // overwrite lastTime, which becomes empty if that line had no stamp.
            if (old == null) groups.put(event.key, event);
            else { old.count++; old.lastTime = time; }
        }
        List<Entry> list = new ArrayList<>(groups.values());
        Collections.reverse(list);
        // Counts every distinct key before the Report applies its cap.
        return new Report(list, records, list.size(), errors);
    }

    private static Entry event(String key, String category, String title,
            String description, boolean error, String time) {
        return new Entry(key, category, title, description, error, time);
    }

    /**
     * Plain substring test against text already lowered, so needles holding Latin letters must be
     * lowercase to match.
     */
    private static boolean contains(String lower, String... needles) {
        for (String needle : needles) if (lower.contains(needle)) return true;
        return false;
    }

    /**
     * The order of checks decides the result: category first, then the two time-click phrases,
     * then failure, which overrides every other rule, then the per-category rules.
     */
    private static Entry classify(String line, String time) {
        String lower = line.toLowerCase(Locale.ROOT);
        // Any failure keyword makes the line an error whatever its category.
        boolean failure = contains(lower, "failed", "unavailable", "exception",
                "失败", "不可用", "未适配", "超时", "不唯一", "gave up");
        // The first matching cause group wins, so "failed: NoSuchMethodError after timeout" gets
        // the structure-mismatch advice, not the timeout advice.
        String errorAdvice = contains(lower, "nosuchmethod", "nosuchfield", "不唯一", "结构", "未适配")
                ? "接口结构与当前版本不匹配。"
                : contains(lower, "classnotfound", "linkage", "无法加载", "不可加载")
                ? "当前版本缺少所需组件。"
                : contains(lower, "timeout", "超时") ? "操作未在预期时间内返回。"
                : contains(lower, "securityexception", "permission", "权限") ? "调用被权限或访问限制阻止。"
                : "请切换原始日志查看具体原因；失败记录不代表整个模块失效。";

        String category;
        // First match sets the category, so a line holding both "archive" and "recall" is ARCHIVE.
        if (contains(lower, "时间锚点", "消息时间", "message.time", "time_tv")) category = TIME;
        else if (contains(lower, "archive", "档案", "通讯录", "组织采集", "profile", "resigned_all"))
            category = ARCHIVE;
        else if (contains(lower, "read_", "read-", "antiread", "已读", "会话滑动", "reaction"))
            category = READ;
        else if (contains(lower, "recall", "撤回", "message content", "message status", "message identity"))
            category = RECALL;
        else category = SYSTEM;

        // Tested before failure, so a line with either click phrase is never marked as an error.
        if (contains(lower, "消息时间点击切换已命中"))
            return event("time.clicked", TIME, "时间点击切换已触发",
                    "当前消息的时间切换入口实际收到点击。", false, time);
        if (contains(lower, "消息时间点击切换入口已安装"))
            return event("time.click.ready", TIME, "时间点击入口已安装",
                    "已准备响应点击，实际切换仍需在消息行触发。", false, time);
        if (failure) {
            String feature = category.equals(TIME) ? "时间显示适配"
                    : category.equals(READ) ? "已读控制适配"
                    : category.equals(ARCHIVE) ? "档案请求或同步"
                    : category.equals(RECALL) ? "防撤回适配" : "运行诊断";
            // The key embeds the stamp-free line, so identical failure texts merge even at
            // different times, while differing texts stay separate.
            return event("error:" + line, category, feature + "遇到异常", errorAdvice, true, time);
        }

        // Within TIME the first matching step wins; the specific cache phrases come before the
        // bare cache word, which then only catches other cache lines.
        if (TIME.equals(category)) {
            if (contains(lower, "首次绑定", "已命中", "绑定 time_tv 成功"))
                return event("time.bound", TIME, "消息时间控件已命中",
                        "已在消息行找到时间控件并完成显示适配。", false, time);
            if (contains(lower, "hook 已安装", "候选 hook 已安装"))
                return event("time.installed", TIME, "消息时间绑定入口已安装",
                        "入口已安装，等待真实消息行绑定。", false, time);
            if (contains(lower, "缓存: 命中", "缓存: 已保存"))
                return event("time.cache", TIME, "时间适配缓存已就绪",
                        "已读取或保存当前宿主版本的适配信息。", false, time);
            if (contains(lower, "缓存", "扫描规则变化"))
                return event("time.cache.scan", TIME, "时间适配缓存需要更新",
                        "将扫描当前版本的消息显示接口。", false, time);
            if (contains(lower, "扫描结束", "扫描完成"))
                return event("time.scanned", TIME, "时间接口扫描已结束",
                        "已完成候选发现；扫描完成不等于已命中控件。", false, time);
            if (contains(lower, "候选", "getter", "工厂", "开始后台扫描"))
                return event("time.discover", TIME, "正在定位消息时间接口",
                        "底层接口与方法签名已收起，可在原始日志查看。", false, time);
            return event("time.init", TIME, "消息时间功能初始化",
                    "正在检查当前宿主的时间显示适配。", false, time);
        }

        // This runs before the ARCHIVE branch, so an ARCHIVE line containing "read_req" is still
        // reported under READ.
        if (contains(lower, "read_req")) {
            if (contains(lower, "清空(浏览", "暂存"))
                return event("read.suppressed", READ, "浏览已读回执已暂存",
                        "观察到已读请求进入过滤路径；对端状态以实际验证为准。", false, time);
            if (contains(lower, "放行", "补报", "重放"))
                return event("read.forwarded", READ, "已读请求进入补报路径",
                        "模块已放行或重放请求；日志不代表服务端已确认。", false, time);
            return event("read.observed", READ, "观察到已读请求",
                    "已收起请求计数、会话标识与底层参数。", false, time);
        }

        if (READ.equals(category)) {
            if (contains(lower, "single", "manual-read", "单条已读"))
                return event("read.manual.ready", READ, "单条已读入口已准备",
                        "已匹配菜单或请求结构，等待用户操作验证。", false, time);
            if (contains(lower, "swipe", "会话滑动", "settings"))
                return event("read.swipe.ready", READ, "侧滑已读设置已适配",
                        "已发现原生设置或侧滑按钮入口。", false, time);
            if (contains(lower, "replay", "重放", "补报"))
                return event("read.replay.ready", READ, "已读补报通道已准备",
                        "已找到宿主发送入口，尚不代表服务端已确认。", false, time);
            if (contains(lower, "matched", "installed", "已安装", "锚点"))
                return event("read.protocol.ready", READ, "已读协议入口已适配",
                        "已匹配请求结构及回调，尚不代表服务端已确认；接口签名已收起。", false, time);
            // Unmatched READ lines are keyed by their text, so only identical lines merge.
            return event("read.diagnostic:" + line, READ, "已读控制诊断记录",
                    "该条细节保留在原始日志，摘要不显示底层参数。", false, time);
        }

        if (ARCHIVE.equals(category)) {
            // The scope is appended to each key so resigned, notification and member records merge
            // separately.
            String scope = contains(lower, "resigned") ? "离职档案"
                    : contains(lower, "notif_archive") ? "通知存档" : "成员档案";
            if (contains(lower, "已确认", "已发送", "完成", "结束"))
                return event("archive.confirmed:" + scope, ARCHIVE, scope + "已处理",
                        "本地写入或同步步骤已返回；接口采集结果需结合档案查看。", false, time);
            if (contains(lower, "找不到", "未就绪", "未确认", "暂不可用"))
                return event("archive.wait:" + scope, ARCHIVE, scope + "等待数据或同步",
                        "当前步骤尚未取得文件或确认，已有档案继续保留。", false, time);
            return event("archive.activity:" + scope, ARCHIVE, scope + "处理记录",
                    "重复同步已合并，文件路径与大小参数可在原始日志查看。", false, time);
        }

        // Reached only by RECALL and SYSTEM lines, since the other categories have returned;
        // stages are tested from 3/3 down so the furthest one wins.
        if (contains(lower, "防撤回成功 3/3"))
            return event("recall.hit", RECALL, "已实际处理撤回写入",
                    "日志记录了一次撤回写入处理，显示结果仍以聊天页为准。", false, time);
        if (contains(lower, "防撤回进度 2/3"))
            return event("recall.db.active", RECALL, "已观察到消息数据库活动",
                    "等待撤回写入命中，尚未确认防撤回成功。", false, time);
        if (contains(lower, "防撤回进度 1/3", "防撤回扫描"))
            return event("recall.db.ready", RECALL, "数据库拦截正在准备",
                    "已安装或等待数据库组件，尚未确认撤回写入命中。", false, time);
        if (RECALL.equals(category)) {
            if (contains(lower, "verified", "matched", "hooked", "锚点命中", "enabled"))
                return event("recall.model.ready", RECALL, "防撤回消息接口已适配",
                        "已找到身份、内容或气泡接口；接口安装不等于实际保留成功。", false, time);
            return event("recall.diagnostic:" + line, RECALL, "防撤回诊断记录",
                    "该条底层信息已收起，可在原始日志查看。", false, time);
        }

        // Only SYSTEM lines arrive here.
        if (contains(lower, "模块启动", "飞书版本", "动态锚点策略"))
            return event("system.start", SYSTEM, "模块启动与版本检查",
                    "宿主已启动模块并检查当前版本，重复启动记录已合并。", false, time);
        if (contains(lower, "kick-diag", "chatter-diag", "成员变动探测", "系统消息探测", "成员重插探测"))
            return event("system.trace", SYSTEM, "底层成员变动诊断",
                    "调试探测记录已合并，原始文本不会出现在概览中。", false, time);
        if (contains(lower, "反篡改", "已重装"))
            return event("system.reinstall", SYSTEM, "拦截入口已重新安装",
                    "宿主更新了入口，模块记录了重新安装步骤。", false, time);
        // The trailing spaces keep SQL words from matching inside longer words such as "updated".
        if (contains(lower, "sqlite", "sql活动", "update ", "replace ", "select ", "insert ", "delete "))
            return event("system.sql", SYSTEM, "底层数据库诊断",
                    "数据库语句已收起，概览不显示其中的内容。", false, time);
        // Keyed by text, so each distinct unknown line becomes its own group.
        return event("other:" + line, SYSTEM, "其他诊断记录",
                "这类事件暂未提供中文说明，切换原始日志可查看细节。", false, time);
    }

    /**
     * One merged group; key, category, title, description and error come from the first line,
     * count and lastTime from the later ones.
     */
    static final class Entry {
        final String key, category, title, description;
        final boolean error;
        int count = 1;
        String lastTime, firstTime;
        Entry(String key, String category, String title,
                String description, boolean error, String time) {
            this.key = key; this.category = category; this.title = title;
            this.description = description; this.error = error; lastTime = time; firstTime = time;
        }
        /**
         * Shows the last merged occurrence's time; an empty lastTime means that line had no stamp.
         */
        String times() { return lastTime.isEmpty() ? "时间未记录" : lastTime; }
    }

    static final class Report {
        private final List<Entry> allEntries;
        final List<Entry> entries;
        final int records, groups, errors, duplicates, omitted;
        /**
         * Takes the list newest-first; entries is a copy of the first MAX_GROUPS when longer,
         * while allEntries keeps every group for filtering.
         */
        Report(List<Entry> entries, int records, int groups, int errors) {
            this.allEntries = entries;
            this.entries = entries.size() > MAX_GROUPS ? new ArrayList<>(entries.subList(0, MAX_GROUPS)) : entries;
            this.records = records; this.groups = groups; this.errors = errors;
            // For example 10 kept lines in 4 groups give duplicates 6, and 200 groups give omitted
            // 20.
            duplicates = Math.max(0, records - groups);
            omitted = Math.max(0, groups - this.entries.size());
        }
        /**
         * Scans allEntries rather than the capped view, so a filter can reach groups past the cap,
         * and stops after MAX_GROUPS matches; a string that is no label matches only entries whose
         * category equals it.
         */
        List<Entry> select(String filter) {
            List<Entry> list = new ArrayList<>();
            for (Entry entry : allEntries) {
                if (ALL.equals(filter) || (ERRORS.equals(filter) && entry.error)
                        || entry.category.equals(filter)) list.add(entry);
                if (list.size() >= MAX_GROUPS) break;
            }
            return list;
        }

        /**
         * Each entry renders as a header of time, category and a needs-attention or record marker,
         * then the title with a count suffix when seen more than once, the description and a blank
         * line.
         */
        String text(String filter) {
            StringBuilder out = new StringBuilder();
            for (Entry entry : select(filter)) {
                out.append(entry.times()).append(" · ").append(entry.category)
                        .append(" · ").append(entry.error ? "需关注" : "记录").append('\n')
                        .append(entry.title).append(entry.count > 1 ? "（共 " + entry.count + " 次）" : "")
                        .append('\n').append(entry.description).append("\n\n");
            }
            return out.length() == 0 ? "当前筛选下没有记录" : out.toString();
        }
    }
}
