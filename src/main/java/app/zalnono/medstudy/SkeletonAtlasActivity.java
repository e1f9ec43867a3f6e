/*
 * Shows a remote 3D skeleton atlas page in a WebView, under a toolbar with back and reload buttons
 * and a status line. A WebViewClient keeps navigation to the single atlas page inside the WebView
 * and sends other https links to an external app. The same client drives the status text through
 * page start, page finish and main-frame errors. A WebChromeClient swaps the WebView for the
 * page's fullscreen view in the same frame; back press, onHideCustomView and onDestroy all leave
 * that view through exitFullView. Lifecycle callbacks pause, resume and finally destroy the
 * WebView.
 */
package app.zalnono.medstudy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.net.URI;

public final class SkeletonAtlasActivity extends ComponentActivity {
    /**
     * The only page loaded; ALLOWED supplies the host and port that isAtlasUrl compares against.
     */
    private static final String URL = "https://atlas.example/skeleton-atlas.html";
    private static final URI ALLOWED = URI.create("https://atlas.example");
    private WebView atlas;
    private LinearLayout toolbar;
    private TextView status;
    private FrameLayout frame;
    /**
     * Non-null while the page's fullscreen view replaces the WebView; fullCallback must be
     * answered exactly once when that view goes away.
     */
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Set by a main-frame error so the onPageFinished that follows keeps the error text visible;
     * cleared again at each page start.
     */
    private boolean loadFailed;

    /**
     * Accepts only https with the same host and port, no user info and exactly the atlas path;
     * query and fragment are ignored. ALLOWED has no port (-1), so a URL that spells out :443 is
     * rejected. Parse errors, including a null argument, return false.
     */
    static boolean isAtlasUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && ALLOWED.getHost().equals(uri.getHost())
                    && ALLOWED.getPort() == uri.getPort() && uri.getUserInfo() == null
                    && "/skeleton-atlas.html".equals(uri.getPath());
        } catch (Exception ignored) { return false; }
    }

    @Override public void onCreate(Bundle state) {
        UiAppearance.theme(this); super.onCreate(state); UiAppearance.window(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF151D24);
        setContentView(root);
        // Padding the root by the system insets keeps the toolbar and atlas clear of the system
        // bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for insets now so the listener runs for the first layout.
        root.requestApplyInsets();
        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL); toolbar.setPadding(dp(8), dp(4), dp(8), dp(4));
        Button back = new Button(this); back.setText("‹ Library"); back.setAllCaps(false);
        back.setOnClickListener(v -> finish()); toolbar.addView(back);
        TextView title = new TextView(this); title.setText("Skeleton atlas");
        title.setTextColor(0xFFE0EAE4); title.setTextSize(17); title.setPadding(dp(12), 0, 0, 0);
        // Weight 1 lets the title take the spare width, pushing Reload to the right edge.
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button reload = new Button(this); reload.setText("Reload"); reload.setAllCaps(false);
        reload.setOnClickListener(v -> atlas.reload()); toolbar.addView(reload);
        root.addView(toolbar);

        status = new TextView(this); status.setTextColor(0xFFC5D5DD);
        status.setPadding(dp(16), dp(8), dp(16), dp(8)); status.setText("Opening the 3D atlas…");
        root.addView(status);

        frame = new FrameLayout(this);
        // Height 0 with weight 1 gives the frame all the vertical space left below the toolbar and
        // status line.
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        atlas = new WebView(this); atlas.setContentDescription("Interactive human skeleton atlas");
        atlas.setBackgroundColor(0xFF151D24); frame.addView(atlas,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = atlas.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(atlas, false);
        atlas.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself; true cancels it, which
                // navigate does for every non-atlas URL.
                return navigate(request.getUrl().toString());
            }
            @Override public void onPageStarted(WebView view, String page, Bitmap icon) {
                // Runs for every load, including Reload, so an earlier error message is replaced
                // by the opening text.
                loadFailed = false; status.setText("Opening the 3D atlas…"); status.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String page) {
                if (!loadFailed) status.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored so that, for example, one missing image does not
                // replace a working page with the error message.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    status.setText("Could not load the atlas. Check your connection and tap Reload.");
                    status.setVisibility(View.VISIBLE);
                }
            }
        });
        atlas.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is declined at once by reporting
                // it hidden.
                if (fullView != null) { callback.onCustomViewHidden(); return; }
                fullView = view; fullCallback = callback; toolbar.setVisibility(View.GONE);
                // The atlas is only hidden, not removed, so the page keeps its state while the
                // fullscreen view is on top.
                atlas.setVisibility(View.GONE); frame.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            @Override public void onHideCustomView() { exitFullView(); }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back leaves the WebView fullscreen view first, before the page's own screen mode
                // is considered.
                if (fullView != null) { exitFullView(); return; }
                // Leave the page's own screen mode first; close only when it was not active.
                atlas.evaluateJavascript("(()=>{const p=document.querySelector('.sk-screen-mode');"
                        + "if(p){p.querySelector('#sk-fullscreen')?.click();return true;}return false;})()", value -> {
                    // The script result arrives as JSON text, so only the literal "true" means the
                    // page left its screen mode; false, null or a script error closes the
                    // activity.
                    if (!"true".equals(value)) finish();
                });
            }
        });
        atlas.loadUrl(URL);
    }

    /**
     * Non-atlas https links open in an external viewer; any other scheme is dropped silently. In
     * both cases the WebView stays on the atlas.
     */
    private boolean navigate(String value) {
        if (isAtlasUrl(value)) return false;
        Uri uri = Uri.parse(value);
        if ("https".equals(uri.getScheme())) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (ActivityNotFoundException error) { Toast.makeText(this, "No browser is available for this link.", Toast.LENGTH_SHORT).show(); }
        }
        return true;
    }
    private void exitFullView() {
        if (fullView == null) return;
        frame.removeView(fullView); fullView = null; atlas.setVisibility(View.VISIBLE);
        // The callback field is cleared before it is invoked, so a re-entrant onHideCustomView
        // finds fullView null and returns; the guard above also makes repeated calls harmless.
        toolbar.setVisibility(View.VISIBLE); WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null; if (callback != null) callback.onCustomViewHidden();
    }
    /**
     * Converts dp to pixels, e.g. at density 2.75 dp(8) is 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Clicks the page's speech stop control, if present, before pausing the WebView.
     */
    @Override protected void onPause() { if (atlas != null) { atlas.evaluateJavascript("document.querySelector('[data-sk-speech-stop]')?.click()", null); atlas.onPause(); } super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (atlas != null) atlas.onResume(); }
    /**
     * exitFullView runs first so the page's fullscreen callback is answered while the WebView
     * still exists. Nulling atlas afterwards makes the onPause and onResume guards skip it.
     */
    @Override protected void onDestroy() { exitFullView(); if (atlas != null) { atlas.stopLoading(); frame.removeView(atlas); atlas.destroy(); atlas = null; } super.onDestroy(); }
}
