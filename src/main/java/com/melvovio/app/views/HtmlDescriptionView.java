/*
 * Shows an HTML snippet in a WebView inside a fixed-height box that the user can expand to the
 * full content height and collapse again. The markup is wrapped with styles and loaded as data.
 * When loading finishes, a JavaScript bridge registered on this same object reports the body
 * height back, and that height decides whether the expand button and gradient are shown. Expand
 * and collapse start from Java with a page script that calls back into the bridge. The bridge
 * callbacks then post height and fade animations to the UI thread. Links tapped in the page never
 * open inside the WebView and are handed to other apps.
 */
package com.melvovio.app.views;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melvovio.app.utils.IntentUtils;
import com.melvovio.mkusapp300000470.R;

public class HtmlDescriptionView extends ConstraintLayout {

    ImageButton expandButton;
    /**
     * Raw markup to show. The context-only constructors fill it, and setHtml replaces it.
     */
    private String html;
    private View gradientView;
    private Context context;
    /**
     * Null until setupWebView runs. The AttributeSet constructors never run it, so setHtml must be
     * called before the request methods or the bridge are used.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private View overlayView;

    /**
     * The script measures the page body in CSS pixels and passes it to collapse on this object,
     * through the bridge name registered in setupWebView.
     */
    final void requestCollapse(){
        webView.loadUrl("javascript:AventriJSInterface.collapse(document.body.getBoundingClientRect().height);");
    }

    /**
     * Same round trip as requestCollapse, but it ends in expand. The expand button triggers it.
     */
    final void requestExpand(){
        webView.loadUrl("javascript:AventriJSInterface.expand(document.body.getBoundingClientRect().height);");
    }

    /**
     * Inflates the layout, configures the WebView and loads the wrapped markup. It must run
     * exactly once per view, before any bridge call.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void setupWebView(){
        // The numeric entity for a double quote is turned back into a literal quote before
        // wrapping. setHtml repeats this step when it reloads.
        html = html.replace("&#34;", "\"");
        // Inflating with this view as root attaches the layout's children here, so the lookups
        // below find the WebView, button, gradient, progress bar and overlay.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.html_description_view, this);
        webView = rootView.findViewById(R.id.webview);
        expandButton = rootView.findViewById(R.id.expand);
        gradientView = rootView.findViewById(R.id.gradient);
        progressBar = rootView.findViewById(R.id.progressbar);
        overlayView = rootView.findViewById(R.id.overlay);
        // Returning true only for ACTION_MOVE consumes drags so the WebView itself does not
        // scroll. Taps still reach it, so links keep working.
        webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);
        webView.setWebViewClient(new HtmlWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setTextZoom(100);
        settings.setDefaultFontSize(14);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before the load because pages only see interfaces added before
        // they are loaded.
        webView.addJavascriptInterface(this, "AventriJSInterface");
        webView.loadDataWithBaseURL(null, wrapHtml(html), "text/html", "utf-8", null);
        Log.v("FRD_LOADING", "Html loaded");
        expandButton.setOnClickListener(v -> requestExpand());
    }

    /**
     * Bridge callbacks arrive on a WebView background thread, so all view work is posted to the
     * WebView's UI thread.
     */
    @JavascriptInterface
    public void collapse(float contentHeight){
        webView.post(() -> {
            // Animates from the current height back to the fixed 410 pixels set by the
            // constructors, over one second. Each frame writes the layout params height and
            // requests layout so the parents re-measure.
            ValueAnimator expand = ValueAnimator.ofInt(getHeight(), 410)
                    .setDuration(1000);

            expand.addUpdateListener(valueAnimator -> {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                getLayoutParams().height = value;
                requestLayout();
            });
            expand.addListener(new ButtonAnimationListener(this));
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(expand);
            set.start();

            // The gradient fades back in and the button turns from 180 to 0 degrees. fillAfter
            // keeps both end states once the animations finish.
            AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
            animFadeIn.setDuration(1000);
            animFadeIn.setFillAfter(true);
            gradientView.startAnimation(animFadeIn);
            RotateAnimation rotateAnim = new RotateAnimation(180,0,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(1000);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setFillAfter(true);
            expandButton.startAnimation(rotateAnim);
        });
    }

    @JavascriptInterface
    public void expand(float contentHeight){
        // As in collapse, the work is posted because bridge calls arrive off the UI thread.
        webView.post(() -> {
            int INITIAL_HEIGHT = getHeight();
            // The target keeps everything in the box except the WebView and adds the page content
            // height, which getContentHeight gives in CSS pixels, scaled by screen density. For
            // example, a 410 pixel box holding a 350 pixel WebView, with 500 CSS pixels of content
            // at density 2, animates to 410 - 350 + 1000 = 1060 pixels.
            int desiredHeight = INITIAL_HEIGHT - webView.getHeight() + (int) (webView.getContentHeight() * getResources().getDisplayMetrics().density);

            ValueAnimator expand = ValueAnimator.ofInt(INITIAL_HEIGHT, desiredHeight)
                    .setDuration(1000);
            expand.addUpdateListener(valueAnimator -> {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                getLayoutParams().height = value;
                requestLayout();
            });
            expand.addListener(new DescriptionAnimationListener(this));
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(expand);
            set.start();

            // The reverse of collapse: the gradient fades out and the button turns to 180 degrees.
            // fillAfter holds those states so a later collapse starts from them.
            AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
            animFadeOut.setDuration(1000);
            animFadeOut.setFillAfter(true);
            gradientView.startAnimation(animFadeOut);
            RotateAnimation rotateAnim = new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(1000);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setFillAfter(true);
            expandButton.startAnimation(rotateAnim);
        });
    }

    /**
     * Called by the page with the body height in CSS pixels. It can run twice per load: once at
     * page finish and once more from the pre-draw check.
     */
    @JavascriptInterface
    public void setContentHeight(final float contentHeight) {
        Log.v("FRD_LOADING", "setContentHeight - "+contentHeight);

        webView.post(() -> {
            int currentContainerHeight = getHeight();
            float density = webView.getContext().getResources().getDisplayMetrics().density;
            // Taking the floor of CSS height times density gives device pixels. For example, 140.5
            // at density 2 gives 281, which is under 300, so the expand controls are hidden. A
            // height of 200 gives 400, so they are shown.
            final int viewHeight = (int) Math.floor((contentHeight * density));
            AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
            animFadeOut.setDuration(1000);
            animFadeOut.setFillAfter(true);
            if (viewHeight < 300) {
                Log.v("FRD_LOADING", "viewHeight <= currentContainerHeight");
                // The nested post to the main looper defers the visibility switch until after the
                // current UI-thread task. In both branches the progress bar goes away, the WebView
                // appears and the overlay fades out, staying transparent through fillAfter.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    expandButton.setVisibility(GONE);
                    gradientView.setVisibility(GONE);
                    progressBar.setVisibility(GONE);
                    webView.setVisibility(VISIBLE);
                    overlayView.startAnimation(animFadeOut);
                    Log.v("FRD_LOADING", "view post, progressbar hidden");
                });
            } else {
                Log.v("FRD_LOADING", "viewHeight currentContainerHeight ELSE");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    expandButton.setVisibility(VISIBLE);
                    gradientView.setVisibility(VISIBLE);
                    progressBar.setVisibility(GONE);
                    webView.setVisibility(VISIBLE);
                    overlayView.startAnimation(animFadeOut);

                    Log.v("FRD_LOADING", "view post ELSE, progressbar hidden");
                });
            }
        });
    }

    /**
     * Shows placeholder markup and builds the WebView at once. The height starts at the same fixed
     * 410 pixels that collapse returns to.
     */
    public HtmlDescriptionView(Context context) {
        super(context);
        this.context = context;
        html = "<p>This is an <b>HtmlDescriptionView</b></p>";
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
        setupWebView();        
    }

    /**
     * Same as the context-only constructor, but with caller-supplied markup.
     */
    public HtmlDescriptionView(Context context, String html) {
        super(context);
        this.context = context;
        this.html = html;
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
        setupWebView();        
    }

    /**
     * If the WebView already exists, only the page is reloaded, with the same quote-entity
     * replacement that setupWebView does. On a view built from XML, the first call inflates and
     * configures everything instead. Every load passes through onPageFinished again, so the height
     * report and control visibility are refreshed.
     */
    public void setHtml(String html) {
        this.html = html;
        if (webView != null) {
            this.html = this.html.replace("&#34;", "\"");
            webView.loadDataWithBaseURL(null, wrapHtml(this.html), "text/html", "utf-8", null);
            return;
        }
        setupWebView();        
    }

    /**
     * Unlike the context-only constructors, these leave html and webView null, and nothing is
     * shown until setHtml is called.
     */
    public HtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
    }

    public HtmlDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
    }

    /**
     * Reports the page height once loading ends and keeps every navigation out of the WebView.
     */
    class HtmlWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v("FRD_LOADING", "pageFinished");
            // The first report may come before layout, while the body height can still be off. A
            // pre-draw listener therefore reports again once the WebView gives a non-zero content
            // height, then removes itself.
            view.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
            ViewTreeObserver observer = view.getViewTreeObserver();
            final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = view.getContentHeight();
                    Log.v("FRD_LOADING", "pageFinished > preDraw - height: "+height);
                    if(height != 0){
                        view.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
                        observer.removeOnPreDrawListener(this);
                    }
                    // Returning false cancels the current draw pass. Frames are skipped while the
                    // content height is still 0, and also for the pass in which the listener
                    // removes itself.
                    return false;
                }
            };
            observer.addOnPreDrawListener(listener);

            super.onPageFinished(view, url);
        }

        /**
         * Every non-null URL is handed to an external ACTION_VIEW activity, and true is always
         * returned, so the WebView never leaves the wrapped page. Web links are first passed to
         * IntentUtils.recordUrlOpen, while other schemes go straight out. A missing handler is
         * logged rather than thrown.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView _webView, String url) {
            if(url != null) {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        _webView.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.w("FRD_LOADING", "No activity to open link", e);
                    }
                }
                else {
                    IntentUtils.recordUrlOpen(context, url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        _webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("FRD_LOADING", "No activity to open link", e);
                    }
                }
            }
            return true;
        }
    }

    private String wrapHtml(String content) {
        String result = "";
        result += "<html><head>";
        result += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />";

        result += "<style>";
        result += "@font-face\n{\n    font-family: 'Geomanist-Regular';\n    src: local('Geomanist-Regular'),url('Geomanist-Regular.otf') format('opentype');\n}\n";
        result += "@font-face\n{\n    font-family: 'Geomanist-Light';\n    src: local('Geomanist-Light'),url('Geomanist-Light.otf') format('opentype');\n}\n";
        result += "@font-face\n{\n    font-family: 'Geomanist-Medium-Italic';\n    src: local('Geomanist-Medium-Italic'),url('Geomanist-Medium-Italic.otf') format('opentype');\n}\n";
        result += "body\n{\n    font-family: 'Geomanist-Regular';\n    font-size: 36px; \n}\n";
        result += "@media only screen and (device-width: 768px),\n" +
                "       only screen and (max-width: 768px) {\n" +
                "body {\n" +
                "     font-size: 16px;\n " +
                "}\n" +
                "}\n";
        result += "</style>";

        result += "</head>"; // close head
        result += "<body>";
        // Literal non-breaking space characters are written out as the &nbsp; entity.
        result += content.replace("\u00A0", "&nbsp;");
        result += "</body></html>";
        return result;
    }
}
