/*
 * Installs a manifest's files into a numbered version directory under root. Each file is gathered
 * in a ".staging-<version>" directory from one of four places: a copy already staged, a link to
 * the reuse base, the bundled source, or a deduplicated network fetch. Fetching only happens if
 * the total stays within the download budget. After that, the staging directory is renamed into
 * place. The JSON index of path to sha that install writes is what later runs read to reuse files,
 * and it is what isComplete checks.
 */
package cn.alnolio.wave.webbundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class WebBundleInstaller {

    public interface Linker {
        /**
         * 把已有文件链接或复制到 dst；失败时抛出，调用方改用其他来源。
         */
        void link(File src, File dst) throws Exception;
    }

    public interface Source {
        /**
         * 按相对路径打开随附的文件内容；没有时返回 null。
         */
        InputStream open(String path) throws IOException;
    }

    /**
     * 按 sha256 从网络获取文件内容的流。
     */
    public interface Fetcher {
        InputStream fetch(String sha256) throws IOException;
    }

    /**
     * TOO_BIG is returned before anything is fetched. The staging directory stays on disk, so a
     * later install call can pick up the files already staged.
     */
    public enum Outcome {INSTALLED, TOO_BIG}

    /**
     * Lives inside each version directory. It is written last, just before the staging rename, so
     * finding it means every listed file was verified.
     */
    public static final String FILE_INDEX = ".wave-files.json";

    /**
     * Holds numbered version directories and ".staging-<version>" directories; cleanup treats any
     * other name as junk.
     */
    private final File root;
    private final Linker linker;

    public WebBundleInstaller(File root, Linker linker) {
        this.root = root;
        this.linker = linker;
    }

    /**
     * Linear scan, used to dedupe the fetch list by content.
     */
    private static boolean containsSha(List<WebBundleManifest.FileEntry> list, String sha) {
        for (WebBundleManifest.FileEntry file : list) if (file.sha256.equals(sha)) return true;
        return false;
    }

    /**
     * 把流写入 dst.part，大小与 sha256 都符合后再改名为 dst；总是关闭输入流。
     */
    public static boolean copyVerified(InputStream in, File dst, WebBundleManifest.FileEntry ref)
            throws IOException {
        // The ".part" file sits next to dst, so the final renameTo stays within one directory.
        File tmp = new File(dst.getPath() + ".part");
        boolean ok = false;
        try (InputStream stream = in; OutputStream out = new FileOutputStream(tmp)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            for (int read; (read = stream.read(buffer)) != -1; ) {
                total += read;
                // Returning here still runs the finally block with ok false, which deletes the
                // partial ".part" file.
                if (total > ref.size) return false;   // 超出声明的大小
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            // Both checks must pass: a 10-byte entry that produces exactly 10 bytes with a
            // different hash is still rejected and deleted.
            ok = total == ref.size && ref.sha256.equals(hex(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (!ok) //noinspection ResultOfMethodCallIgnored
                tmp.delete();
        }
        // A failed rename removes the verified temp file and reports false, the same way a content
        // mismatch does.
        if (!tmp.renameTo(dst)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * 递归删除文件或目录，尽力而为。
     */
    public static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        // listFiles returns null on an I/O error; the delete below is still attempted, and it
        // fails quietly on a non-empty directory.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File kid : kids) deleteTree(kid);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * 字节数组的小写十六进制表示
     */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes a negative byte such as -1 print as "ff" rather than a
        // sign-extended value.
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * 读取目录中的文件索引 {path: sha}，尽力而为。
     */
    public static Map<String, String> readIndex(File dir) {
        Map<String, String> index = new HashMap<>();
        try {
            // The file is missing, has bad JSON, or holds a non-string value: each of these stops
            // the read, and the entries read so far are kept.
            JSONObject obj = new JSONObject(readText(new File(dir, FILE_INDEX)));
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String p = it.next();
                index.put(p, obj.getString(p));
            }
        } catch (Exception expected) {
            // 丢失或损坏时返回已读到的部分
        }
        return index;
    }

    /**
     * 以 UTF-8 读取整个文件
     */
    public static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * 文件的 lower-case sha-256 十六进制
     */
    public static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void writeText(File f, String s) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * 删除不在 keepVersions 中的版本目录和无法识别的条目，
     * 以及除 ".staging-" + currentVersion 以外的 staging 目录。
     */
    public void cleanup(Set<Long> keepVersions, long currentVersion) {
        File[] kids = root.listFiles();
        if (kids == null) return;
        for (File kid : kids) {
            String n = kid.getName();
            // Only the staging directory for currentVersion is kept, so an interrupted install of
            // that version can resume.
            if (n.startsWith(".staging-")) {
                if (!n.equals(".staging-" + currentVersion)) deleteTree(kid);
                continue;
            }
            try {
                // Names such as "abc" or "12.old" fail to parse and are deleted. A name such as
                // "12" is kept only if 12 is in keepVersions.
                if (!keepVersions.contains(Long.parseLong(n))) deleteTree(kid);
            } catch (NumberFormatException x) {
                deleteTree(kid);
            }
        }
    }

    /**
     * 某个版本的安装目录。
     */
    public File dirFor(long version) {
        return new File(root, String.valueOf(version));
    }

    /**
     * 在 staging 目录中暂存并校验清单中的每个文件，最后整体改名为该版本目录。
     * <p>每个文件依次尝试：
     * (1) staging 中已有且校验通过的文件；
     * (2) {@code reuseBase} 版本中路径与哈希都相同的文件（经 linker）；
     * (3) {@code source}；
     * (4) 网络。去重后的网络下载总量超过非负的 {@code maxDownloadBytes} 时
     * 返回 TOO_BIG，不安装。
     */
    public Result install(WebBundleManifest m, long reuseBase, Source source,
                          Fetcher fetcher, long maxDownloadBytes) throws Exception {
        // The staging name depends only on the version, so repeating an install after a failure
        // finds the files already verified.
        File staging = new File(root, ".staging-" + m.bundleVersion);
        if (!staging.isDirectory() && !staging.mkdirs()) throw new IOException("mkdir staging");
        // The trailing separator makes the prefix test reject the staging directory itself and any
        // sibling whose name merely starts with the same text.
        String base = staging.getCanonicalPath() + File.separator;
        // A reuseBase of zero or below turns off step (2); the prior index then stays empty.
        Map<String, String> priorIndex = reuseBase > 0 ? readIndex(dirFor(reuseBase))
                : new HashMap<String, String>();
        File predecessor = reuseBase > 0 ? dirFor(reuseBase) : null;
        List<WebBundleManifest.FileEntry> needFetch = new ArrayList<>();
        Map<String, File> bySha = new HashMap<>();   // sha256 → 已暂存的文件
        int reused = 0;
        for (WebBundleManifest.FileEntry f : m.files) {
            File dst = new File(staging, f.path);
            // A path that resolves outside staging aborts the whole install, leaving staging as it
            // is.
            if (!dst.getCanonicalPath().startsWith(base)) throw new SecurityException("path " + f.path);
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("mkdir " + f.path);
            if (dst.isFile() && dst.length() == f.size && f.sha256.equals(sha256(dst))) {
                bySha.put(f.sha256, dst);
                ++reused;   // 已在 staging 中
                continue;
            }
            // Clears any stale or corrupt file so that the link and copy steps start from an empty
            // target.
            dst.delete();
            boolean got = false;
            File warm = predecessor == null ? null : new File(predecessor, f.path);
            // The prior index has to record the same sha for this path. The old file is checked
            // only for size here, not rehashed.
            if (warm != null && f.sha256.equals(priorIndex.get(f.path))   // 旧版本中同路径内容相同
                    && warm.isFile() && warm.length() == f.size) {
                try {
                    linker.link(warm, dst);
                    bySha.put(f.sha256, dst);
                    got = true;
                } catch (Exception e) {
                    dst.delete();   // 清掉链接失败留下的残余
                }
            }
            if (!got) {
                InputStream bundle = source == null ? null : source.open(f.path);
                // copyVerified closes the stream and deletes its temp file on failure, so a bad
                // bundled copy just falls through to fetching.
                if (bundle != null && copyVerified(bundle, dst, f)) {
                    bySha.put(f.sha256, dst);
                } else {
                    // Entries land here even when another path with the same hash is already
                    // staged; the dedupe below skips those.
                    needFetch.add(f);
                    continue;
                }
            }
            // Counts files obtained by link or from the source; entries found already staged were
            // counted above.
            ++reused;
        }
        List<WebBundleManifest.FileEntry> toGet = new ArrayList<>();
        long fetchBytes = 0;   // 去重后需要从网络下载的字节数
        // With two paths sharing one hash and neither staged, only the first goes into toGet, so
        // fetchBytes counts that size once.
        for (WebBundleManifest.FileEntry x : needFetch) {
            if (!bySha.containsKey(x.sha256) && !containsSha(toGet, x.sha256)) {
                toGet.add(x);
                fetchBytes += x.size;
            }
        }
        // A negative maxDownloadBytes means no limit. At a limit of 100, fetchBytes 101 gives
        // TOO_BIG.
        if (maxDownloadBytes >= 0 && fetchBytes > maxDownloadBytes)
            return new Result(Outcome.TOO_BIG, fetchBytes, reused, 0);
        for (WebBundleManifest.FileEntry f : toGet) {
            File tmp = new File(staging, f.path);
            // A fetched stream that fails the size or hash check aborts the install. Files already
            // staged stay for the next attempt.
            if (!copyVerified(fetcher.fetch(f.sha256), tmp, f))
                throw new IOException("sha mismatch " + f.path);
            bySha.put(f.sha256, tmp);
        }
        // Files fetched just above already exist and are skipped. Each remaining path is copied
        // from the staged file with the same hash and verified again.
        for (WebBundleManifest.FileEntry f : needFetch) {   // 内容重复的路径从已暂存的副本复制
            File dst = new File(staging, f.path);
            if (dst.isFile()) continue;
            File src = bySha.get(f.sha256);
            if (src == null || !copyVerified(new FileInputStream(src), dst, f))
                throw new IOException("missing " + f.path);
        }
        // The index lists every manifest path. Writing it only after all files are staged is what
        // makes isComplete and later reuse reliable.
        JSONObject index = new JSONObject();
        for (WebBundleManifest.FileEntry f : m.files) index.put(f.path, f.sha256);
        writeText(new File(staging, FILE_INDEX), index.toString());
        File current = dirFor(m.bundleVersion);
        // The existing directory for this version is removed first, so the rename does not land on
        // an occupied target.
        deleteTree(current);
        if (!staging.renameTo(current)) throw new IOException("rename staging");
        return new Result(Outcome.INSTALLED, fetchBytes, reused, toGet.size());
    }

    /**
     * 版本目录中同时有 index.html 和文件索引时视为安装完整。
     */
    public boolean isComplete(long version) {
        // Both install and parse make index.html a required file, so its presence together with
        // the index marks a finished install.
        File dir = dirFor(version);
        return new File(dir, "index.html").isFile()
                && new File(dir, FILE_INDEX).isFile();
    }

    /**
     * On TOO_BIG, downloadBytes still reports the needed download size and downloaded is 0.
     */
    public static final class Result {
        public final Outcome outcome;
        public final long downloadBytes;   // 需要从网络下载的字节数
        public final int reused;           // 无需网络即得到的文件数
        public final int downloaded;       // 从网络下载的文件数

        public Result(Outcome outcome, long downloadBytes, int reused, int downloaded) {
            this.outcome = outcome;
            this.downloadBytes = downloadBytes;
            this.reused = reused;
            this.downloaded = downloaded;
        }
    }
}
