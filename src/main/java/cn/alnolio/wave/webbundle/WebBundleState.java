/*
 * Holds the hot-update state for the web bundle and decides which bundle version to serve, using
 * four slots plus a blacklist of failed versions. Cold start and resume events move a version from
 * pending into trial, confirm promotes trial to active, and failures or revocations put versions
 * into the blacklist and fall back. All fields are public and changed in place, so callers must
 * save toJson after events and restore with fromJson before the next one. A change of native code
 * on cold start wipes every slot and the blacklist but keeps the install id.
 */
package cn.alnolio.wave.webbundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热更的状态机、纯内存类:不知道文件、不知道线程、不知道生命周期
 * <p>
 * 它只会回答一件事:"现在该显示哪个版本"
 * 磁盘保存、Activity、校验全部在外面
 * <p>
 * 四个槽,launches 计数随状态一起持久化
 * <pre>
 *     active  当前在跑的版本;回滚只需要改指针
 *     previous  保留的上一个版本,回滚的目标
 *     pending  已待命、未生效的新版本;到点转为 trial
 *     trial  试跑中的版本;冷启动次数用完仍没确认成功就判死
 * </pre>
 */
public final class WebBundleState {

    /** 普通版本后台 30 分钟后生效。 */
    public static final long APPLY_AFTER_BACKGROUND_MS = 30L * 60 * 1000;
    /** 紧急版本后台 60 秒即生效。 */
    public static final long URGENT_AFTER_BACKGROUND_MS = 60_000;
    /** trial 最多试跑的冷启动次数。 */
    public static final int MAX_TRIAL_LAUNCHES = 2;

    /** 槽位的描述。 */
    public static final class Slot {
        /**
         * fromJson does not restore a slot whose version is zero or less.
         */
        public final long version;
        public final String label;
        public final boolean urgent;
        /**
         * Counts cold starts while the slot is a trial. It is package-private, so only this class
         * updates it.
         */
        int launches;

        public Slot(long version, String label, boolean urgent) {
            this.version = version;
            this.label = label == null ? "" : label;
            this.urgent = urgent;
        }

        public JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("v", version)
                    .put("label", label)
                    .put("urgent", urgent)
                    .put("launches", launches);
        }

        public static Slot fromJson(JSONObject o) {
            // A missing object or a non-positive version yields no slot, and this is how empty
            // slots come back from storage.
            if (o == null || o.optLong("v", 0) <= 0) return null;
            Slot s = new Slot(o.optLong("v"), o.optString("label", ""),
                    o.optBoolean("urgent", false));
            s.launches = o.optInt("launches", 0);
            return s;
        }
    }

    public Slot active;
    public Slot previous;
    public Slot pending;
    public Slot trial;
    /**
     * Versions that failed a trial, broke while served, or were revoked while active. Only the
     * native-code reset in onColdStart clears this set.
     */
    public final Set<Long> bad = new HashSet<>();
    /**
     * The native version code the state was built under. It is 0 after a fresh or unreadable load,
     * so the first cold start with a different code resets everything.
     */
    public int nativeCode;
    public String installId;
    /**
     * Wall-clock time of the last pause in ms, or 0 when there is none. Callers set it; onResume
     * reads and clears it, and cold start also clears it.
     */
    public long pausedAt;
    /**
     * 撤销改变了正在显示的版本,但还没有 reload:
     * 后台超过 60 秒后回到前台时再 reload
     */
    public boolean reloadNeeded;

    public WebBundleState() {
        // A fresh state gets a random id, and fromJson replaces it with the stored one when one is
        // present.
        this.installId = UUID.randomUUID().toString();
    }

    // ---- 只读查询 ----

    /** 现在应该渲染的版本:trial 优先,否则 active。 */
    public Slot served() {
        return trial != null ? trial : active;
    }

    /** 记下一个待生效的版本。 */
    public void setPending(Slot slot) {
        this.pending = slot;
    }

    /** 清理时不可删除的版本号。 */
    public java.util.Set<Long> keep() {
        // Each occupied slot adds its version. Versions in bad are included only if a slot still
        // holds them.
        HashSet<Long> k = new HashSet<Long>();
        if (active != null) k.add(active.version);
        if (previous != null) k.add(previous.version);
        if (pending != null) k.add(pending.version);
        if (trial != null) k.add(trial.version);
        return k;
    }

    /** active、pending、trial 中最新的版本号,都没有时为 0。 */
    public long newestLocal() {
        long best = 0;
        // previous is not considered, so an older fallback version never counts as the newest
        // local one.
        Slot[] all = new Slot[] {active, pending, trial};
        for (int i = 0; i < 3; i++) {
            if (all[i] != null && all[i].version > best) best = all[i].version;
        }
        return best;
    }

    // ---- 事件 ----

    /**
     * 冷启动时调用
     * <p>
     * 壳版本变了就清空全部状态;已有 trial 则计一次启动,次数用完就判死;
     * 没有 trial 而有 pending 时直接开始试跑。
     */
    public boolean onColdStart(int currentNativeCode) {
        // 壳升级了:清空全部状态,只保留 installId
        if (nativeCode != currentNativeCode) {
            // installId is saved across the wipe, so a native upgrade keeps the same install
            // identity.
            String id = installId;
            trial = null;
            pending = null;
            previous = null;
            active = null;
            bad.clear();
            this.installId = id;
            this.nativeCode = currentNativeCode;
        }
        // A cold start drops any recorded pause and any deferred reload, because the process is
        // starting fresh.
        pausedAt = 0;
        reloadNeeded = false;
        if (trial != null) {
            // With MAX_TRIAL_LAUNCHES at 2, startTrial sets launches to 1. The next cold start
            // raises it to 2 and still serves the trial. The cold start after that fails it and
            // falls back to active.
            if (trial.launches >= MAX_TRIAL_LAUNCHES) {
                failTrial();
            } else {
                trial.launches++;
            }
        } else if (pending != null) {
            // A pending version with no trial running becomes the trial at once, whatever its
            // urgency or time in the background.
            startTrial();
        }
        return trial != null; // true = 本轮要用 trial bundle 起
    }

    /**
     * 回到前台时调用
     * <p>
     * 后台时长够了就把 pending 升级为 trial;返回 true 表示需要 reload
     */
    public boolean onResume(long nowMs) {
        // With no recorded pause, bg is 0; if the clock went backwards, bg is negative. Both cases
        // count as never backgrounded, and pausedAt is cleared either way.
        long bg = pausedAt > 0 ? nowMs - pausedAt : 0;
        pausedAt = 0;
        if (bg <= 0) {
            // 没有经过后台,不碰任何状态
            return false;
        }
        boolean reloadNow = false;
        // A reload deferred by a revoke waits for the same 60-second threshold that urgent
        // versions use.
        if (reloadNeeded && bg >= URGENT_AFTER_BACKGROUND_MS) {
            // 补上撤销之后没做的 reload
            reloadNeeded = false;
            reloadNow = true;
        }
        // Example: a normal pending version stays pending after 10 minutes, while an urgent one
        // starts its trial after 90 seconds. A running trial is never replaced here.
        if (trial == null && pending != null
                && (bg >= APPLY_AFTER_BACKGROUND_MS
                || (pending.urgent && bg >= URGENT_AFTER_BACKGROUND_MS))) {
            startTrial();
            return true; // 让壳 reload 到新的 trial
        }
        return reloadNow;
    }

    /** 确认 trial 成功:它成为 active,旧的 active 落入 previous。 */
    public boolean confirm(long version) {
        // Only the current trial can be confirmed. A missing trial or a mismatched version returns
        // false and changes nothing.
        if (trial == null || trial.version != version) return false;
        previous = active;
        active = trial;
        // The counter is reset, so the slot carries no trial count once it is active.
        active.launches = 0;
        trial = null;
        return true;
    }

    /**
     * 试跑失败:trial 进黑名单并丢弃
     * <p>
     * 这里不删文件
     */
    public void failTrial() {
        if (trial == null) return;
        // The version is recorded in bad. active is untouched, so served() falls back to it.
        bad.add(trial.version);
        trial = null;
    }

    /**
     * 正在显示的版本坏了
     * <p>
     * trial 直接判死回滚;active 回退到 previous。
     */
    public void servedBroken() {
        if (trial != null) {
            failTrial();
        } else if (active != null) {
            // The active version is blacklisted and previous takes over. previous is then empty,
            // so a second break before any new version is confirmed leaves active null.
            bad.add(active.version);
            active = previous;
            previous = null;
        }
    }

    /** 撤销一批版本;正在显示的版本因此改变时返回 true 并标记需要 reload。 */
    public boolean applyRevoke(java.util.Set<Long> revoked) {
        if (revoked.isEmpty()) return false;
        // Kept as a reference so the end of the method can tell, by identity, whether the served
        // slot changed.
        Slot servedBefore = served();
        // Revoked pending and previous versions are dropped without being blacklisted; a revoked
        // trial or active version is blacklisted.
        if (pending != null && revoked.contains(pending.version)) pending = null;
        if (previous != null && revoked.contains(previous.version)) previous = null;
        if (trial != null && revoked.contains(trial.version)) failTrial();
        // previous is checked before active, so when both are revoked, active ends up null instead
        // of falling back to a revoked version.
        if (active != null && revoked.contains(active.version)) {
            bad.add(active.version);
            active = previous;
            previous = null;
        }
        boolean changed = servedBefore != served();
        if (changed) reloadNeeded = true;
        return changed;
    }

    public void startTrial() {
        // pending must be non-null here, otherwise trial.launches below throws. onColdStart and
        // onResume both check it before calling.
        trial = pending;
        pending = null;
        // The run that begins the trial counts as the first of MAX_TRIAL_LAUNCHES.
        trial.launches = 1;
        // Switching to the new trial already needs a reload or a fresh start, and that covers any
        // reload deferred by a revoke.
        reloadNeeded = false;
    }

    // ---- 持久化 ----

    public String toJson() {
        // The JSON put calls declare a checked exception, hence the try. Empty slots are left out
        // and come back null on load.
        try {
            JSONObject o = new JSONObject();
            o.put("nativeCode", nativeCode);
            o.put("installId", installId);
            o.put("pausedAt", pausedAt);
            o.put("reloadNeeded", reloadNeeded);
            if (active != null) o.put("active", active.toJson());
            if (previous != null) o.put("previous", previous.toJson());
            if (pending != null) o.put("pending", pending.toJson());
            if (trial != null) o.put("trial", trial.toJson());
            JSONArray b = new JSONArray();
            for (Long v : bad) b.put(v.longValue());
            o.put("bad", b);
            return o.toString();
        } catch (Exception e) {
            // Reading "{}" back gives nativeCode 0, so a later cold start with any other native
            // code clears all slots.
            return "{}";
        }
    }

    public static WebBundleState fromJson(String raw) {
        WebBundleState s = new WebBundleState();
        // Null or empty input gives a fresh state with a new installId and nativeCode 0.
        if (raw == null || raw.isEmpty()) return s;
        try {
            JSONObject o = new JSONObject(raw);
            s.nativeCode = o.optInt("nativeCode", 0);
            String id = o.optString("installId", "");
            // If the stored id is absent or empty, the freshly generated one is kept.
            if (!id.isEmpty()) s.installId = id;
            s.pausedAt = o.optLong("pausedAt", 0);
            s.reloadNeeded = o.optBoolean("reloadNeeded", false);
            s.active = Slot.fromJson(o.optJSONObject("active"));
            s.previous = Slot.fromJson(o.optJSONObject("previous"));
            s.pending = Slot.fromJson(o.optJSONObject("pending"));
            s.trial = Slot.fromJson(o.optJSONObject("trial"));
            JSONArray b = o.optJSONArray("bad");
            if (b != null) {
                for (int i = 0; i < b.length(); i++) s.bad.add(b.optLong(i));
            }
        } catch (Exception ignored) {
            // 损坏的状态:保留已经读出的部分
        }
        return s;
    }
}
