package ranplasan;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ranplasan paj web la (sèvè app la bay li, li pa nan pwojè sa a): li kenbe chak skrip app la
 * evalye ladan l (apèl window.onX(...)); ShadowWebView Robolectric kenbe sèlman dènye a.
 */
@Implements(WebView.class)
public class Paj extends ShadowWebView {

    public final List<String> skrip = new CopyOnWriteArrayList<>();

    /** Paj la resevwa apèl sa a, pa egzanp "onMounJwenn('a','b')". */
    public boolean resevwa(String apèl) {
        return skrip.stream().anyMatch(s -> s.contains("window." + apèl));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        skrip.add(script);
        super.evaluateJavascript(script, callback);
    }
}
