/*
 * Parses a signed bundle manifest and verifies it. The envelope's base64 payload must pass an
 * ECDSA check before any field is read. The parsed files are then checked for safe relative paths,
 * lowercase sha256 values, non-negative sizes and unique paths, and index.html is required.
 * rejectReason then decides whether this device should take the bundle, comparing app, native
 * version range, version order, revocations and the rollout against the device's hash bucket.
 */
package cn.alnolio.wave.webbundle;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebBundleManifest {

    /**
     * parse only builds these after checking that the path passes safePath, the sha matches SHA
     * and the size is not negative.
     */
    public static final class FileEntry {
        public final String path;
        public final String sha256;   // 小写十六进制 sha256
        public final long size;       // expected size in bytes

        public FileEntry(String path, String sha256, long size) {
            this.path = path;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    public final String app;
    public final long bundleVersion;
    public final int minNativeCode;
    public final int maxNativeCode;
    /**
     * A device is accepted when its bucket is below this value, so 0 admits none and 100 admits
     * every bucket.
     */
    public final int rollout;      // 0..100，与设备 bucket 比较
    public final String label;
    public final String commit;    // 来源提交
    public final boolean urgent;
    /**
     * Filled by readRevoke from the envelope text rather than from the verified payload.
     */
    public final Set<Long> revoke; // 清单声明撤销的版本
    public final List<FileEntry> files;

    private WebBundleManifest(String app, long bundleVersion, String label, String commit,
                              int minNativeCode, int maxNativeCode, int rollout, boolean urgent,
                              Set<Long> revoke, List<FileEntry> files) {
        this.app = app;
        this.bundleVersion = bundleVersion;
        this.label = label;
        this.commit = commit;
        this.minNativeCode = minNativeCode;
        this.maxNativeCode = maxNativeCode;
        this.rollout = rollout;
        this.urgent = urgent;
        this.revoke = revoke;
        this.files = files;
    }

    /**
     * {@code sha256(deviceId)[0..4)} 映射到 [0, 100)。
     */
    public static int bucket(String deviceId) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(deviceId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The first four hash bytes are joined as big-endian. If they were 0x80 0x00 0x00
            // 0x05, v would be negative; masking the sign bit leaves 5, and 5 % 100 gives bucket
            // 5.
            int v = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
            return (v & 0x7fffffff) % 100;
        } catch (Exception never) {
            // Any failure, such as SHA-256 being unavailable, puts the device in bucket 0.
            return 0;
        }
    }

    /**
     * 解析并验证 the ECDSA-SHA256 签名;抛出以拒绝一切。
     */
    public static WebBundleManifest parse(String jsonText, java.security.PublicKey pub)
            throws Exception {
        JSONObject env = new JSONObject(jsonText);
        // The envelope must declare format 1 and carry base64 "payload" and "sig" fields.
        if (env.optInt("format", 0) != 1) throw new IllegalArgumentException("format");
        byte[] payloadBytes = Base64Lite.decode(env.getString("payload"));
        byte[] sigBytes = Base64Lite.decode(env.getString("sig"));
        // The signature covers the raw decoded payload bytes, and it is checked before the payload
        // is parsed as JSON.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pub);
        verifier.update(payloadBytes);
        if (!verifier.verify(sigBytes)) throw new SecurityException("signature");
        JSONObject payload = new JSONObject(
                new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8));
        long version = payload.getLong("bundleVersion");
        int minNative = payload.getInt("minNativeCode");
        int maxNative = payload.getInt("maxNativeCode");
        // Without a rollout field the default is 100, which passes every bucket.
        int rollout = payload.optInt("rollout", 100);
        if (version <= 0 || minNative <= 0 || maxNative < minNative
                || rollout < 0 || rollout > 100)
            throw new IllegalArgumentException("range");
        JSONArray arr = payload.getJSONArray("files");
        List<FileEntry> files = new ArrayList<>(arr.length());
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        boolean hasIndex = false;
        for (int i = 0; i < arr.length(); ++i) {
            // Each file entry is a three-element array of path, sha and size.
            JSONArray f = arr.getJSONArray(i);
            String path = f.getString(0);
            String sha = f.getString(1);
            long size = f.getLong(2);
            // seen.add returns false for a path that appeared earlier, so a duplicate path rejects
            // the whole manifest.
            if (!safePath(path) || !SHA.matcher(sha).matches() || size < 0 || !seen.add(path))
                throw new IllegalArgumentException("file " + i);   // 路径不安全 / 哈希无效 / 大小为负 / 重复
            if ("index.html".equals(path)) hasIndex = true;
            files.add(new FileEntry(path, sha, size));
        }
        if (!hasIndex) throw new IllegalArgumentException("no index.html");
        // The revoke set is read from the full envelope text, while every other field comes from
        // the verified payload.
        return new WebBundleManifest(payload.getString("app"), version,
                payload.optString("label", ""), payload.optString("commit", ""),
                minNative, maxNative, rollout, payload.optBoolean("urgent", false),
                readRevoke(jsonText), Collections.unmodifiableList(files));
    }

    /**
     * 把锁定的 base64 X.509 公钥解码为公钥
     */
    public static java.security.PublicKey publicKey(String base64) throws Exception {
        // The key text uses the same Base64Lite decoder as the envelope fields, then goes through
        // an X.509 spec for an EC key.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64Lite.decode(base64)));
    }

    /**
     * 从未经验签的信封读取 {@code revoke} 列表（最多 200 项，只取正数）；
     * 出错时返回已读到的部分。
     */
    public static Set<Long> readRevoke(String jsonText) {
        HashSet<Long> out = new HashSet<>();
        try {
            JSONArray arr = new JSONObject(jsonText).optJSONArray("revoke");
            // At most the first 200 elements are read. optLong turns a non-numeric element into 0,
            // and that value is then dropped by the positivity test.
            if (arr != null) for (int i = 0; i < arr.length() && i < 200; ++i) {
                long v = arr.optLong(i, 0);
                if (v > 0) out.add(v);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Matches a leading slash, a "." or ".." segment at the start, middle or end, a double slash,
     * a backslash, or any control character. So "a/../b" and "./x" match, but "a/..b" does not.
     */
    private static final Pattern BAD_PATH = Pattern.compile("(^/)|(^\\.\\.?(/|$))|(/\\.\\.?(/|$))|(//)|[\\\\\\x00-\\x1f]");

    /**
     * Lowercase only, which matches the output of the installer's hex method.
     */
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * 拒绝遍历 / 绝对 / 非规范路径（并限制长度）。
     */
    public static boolean safePath(String p) {
        // A path such as "css/" is refused even though the pattern does not match it.
        return p != null && !p.isEmpty() && p.length() <= 300 && !BAD_PATH.matcher(p).find()
                && !p.endsWith("/");   // 末尾斜杠表示目录
    }

    /**
     * 符合条件时返回 null，否则返回简短的拒绝原因。
     */
    public String rejectReason(String myApp, int myNative, long currentBundleVersion,
                               Set<Long> deviceRevoked, int deviceBucket) {
        // Checks run in a fixed order, and the first failure decides the reason returned.
        if (!myApp.equals(app)) return "app";
        if (myNative < minNativeCode || myNative > maxNativeCode) return "native " + myNative;
        // An equal version counts as not newer, so reinstalling the current bundle is refused.
        if (bundleVersion <= currentBundleVersion) return "not newer";
        if (deviceRevoked.contains(bundleVersion) || revoke.contains(bundleVersion)) return "bad";
        if (deviceBucket >= rollout) return "rollout";
        return null;
    }
}
