package cn.alnolio.wave.webbundle;

/**
 * 固定的 base64 X.509 EC P-256 发布签名公钥。
 */
public final class WebBundleKeys {
    private WebBundleKeys() {
    }

    public static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAExsQ1HhdKVxSmUw3m1aep9R8UmudyKXRTk/yi6WV1NexiBHdto/O6WK1CH+1NkNvm5hBoNEdMbXXM1PjT0yWs6w==";
}
