/*
 * One object serves three callback interfaces, holding a kind code and a base string fixed at
 * construction. construct() picks one of ConstructorConstructor's static methods by kind and
 * passes base to it; every kind outside 2 to 6 goes to u. Both fetch methods ignore kind. The
 * bundle fetcher appends a relative path to base and opens it through
 * WebBundlePlugin.openUrlStream. The token source passes base to FusionAuthPlugin.requestToken.
 */
package cn.alnolio.wave.plugins;

import cn.alnolio.wave.fusionauth.FusionAuthEngine;
import cn.alnolio.wave.webbundle.WebBundleInstaller;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.io.InputStream;

/** 按 kind 分派的回调：令牌源、网页包文件下载器、Gson 对象构造器共用一个类。 */
public final class SourceAdapter implements FusionAuthEngine.TokenSource,
        WebBundleInstaller.Fetcher, ObjectConstructor {

    public final int kind;
    public final String base;

    public SourceAdapter(String base, int kind) {
        this.kind = kind;
        this.base = base;
    }

    @Override
    public Object construct() {
        switch (kind) {
            case 2:
                return ConstructorConstructor.o(base);
            case 3:
                return ConstructorConstructor.n(base);
            case 4:
                return ConstructorConstructor.k(base);
            case 5:
                return ConstructorConstructor.q(base);
            case 6:
                return ConstructorConstructor.d(base);
            default:
                return ConstructorConstructor.u(base);
        }
    }

    @Override
    public InputStream fetch(String relPath) {
        return WebBundlePlugin.openUrlStream(base, relPath);
    }

    @Override
    public String fetch() {
        return FusionAuthPlugin.requestToken(base);
    }
}
