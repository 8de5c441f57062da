/*
 * WebView client that loads bundled certificates when constructed and uses them to settle SSL
 * errors, logs requests and failures, and keeps navigation inside the WebView except for mailto
 * and market links. When a page finishes, it calls the wrapper's notifyNativeAppReady with unit
 * and user data chosen by the URL path. When the page answers, it dismisses the shared progress
 * dialog and informs the page-finished listener. Main-frame load errors also dismiss that dialog
 * and go to the error listener. release drops the wrapper and both listeners, after which these
 * callbacks no longer reach outside code.
 */
package com.ellanex.sae.dockme.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.models.Product;
import com.ellanex.sae.dockme.models.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Map;

public class WebViewController extends WebViewClient {

    private static final String TAG = WebViewController.class.getName();

    /**
     * Raw resource ids of the X.509 certificates parsed into the certificates list at
     * construction.
     */
    private static final int[] CERTIFICATES = {
            R.raw.permobilprivacy
    };
    /**
     * Held weakly so the controller does not keep the activity alive; once it is cleared, link
     * handling falls back to loading the URL in the view.
     */
    private final WeakReference<Activity> mActivityRef;

    private WebViewActivity.WebViewWrapper mWebViewWrapper;
    /**
     * Certificates accepted by onReceivedSslError; if it is empty, every SSL error is cancelled.
     */
    private ArrayList<SslCertificate> certificates = new ArrayList<>();
    /**
     * Chooses which notifyNativeAppReady variant onPageFinished calls.
     */
    private String mUrlPath;
    private User mUser;
    private OnErrorListener mErrorListener = null;
    private PageFinishedListener mPageFinishedListener;

    public WebViewController(final Activity activity, WebViewActivity.WebViewWrapper wrapper, String urlPath, User user) {
        mWebViewWrapper = wrapper;
        mUrlPath = urlPath;
        mUser = user;
        mActivityRef = new WeakReference<>(activity);
        loadSSLCertificates(activity);
    }

    public void setErrorListener(OnErrorListener errorHandler) {
        mErrorListener = errorHandler;
    }

    public void setPageFinishedListener(PageFinishedListener listener) {
        mPageFinishedListener = listener;
    }

    /**
     * Unreadable or non-X.509 resources are logged and skipped, so one bad file does not stop the
     * rest. Both streams are closed in finally whether parsing succeeded or not. If the X.509
     * factory itself is unavailable, the list stays empty.
     */
    private void loadSSLCertificates(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int id : CERTIFICATES) {
                Resources resources = context.getResources();
                InputStream caInput = resources.openRawResource(id);
                InputStream in = new BufferedInputStream(caInput);
                try {
                    Certificate certificate = cf.generateCertificate(in);
                    if (certificate instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) certificate;
                        SslCertificate sslCertificate = new SslCertificate(cert);
                        certificates.add(sslCertificate);
                    } else {
                        Log.w(TAG, "Wrong Certificate format: " + id);
                    }
                } catch (CertificateException e) {
                    Log.w(TAG, "Cannot read certificate: " + id);
                } finally {
                    try {
                        in.close();
                        caInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The renderer has crashed. By returning 'true', we prevent the app itself from dying.
        Log.e("DEVTAG", "WebView renderer process crashed. Did it crash? ");
        Log.e("DEVTAG", detail.toString());
        // Returning true keeps the app process alive after the renderer dies, but this WebView can
        // no longer render.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Log all incoming requests for debugging
        String url = request.getUrl().toString();
        String method = request.getMethod();

        Log.d(TAG, "WebView Request: " + method + " " + url);
        Log.d(TAG, "  isForMainFrame: " + request.isForMainFrame());

        Map<String, String> headers = request.getRequestHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            Log.d(TAG, "  Header: " + header.getKey() + " = " + header.getValue());
        }

        // Only logs; handing back the default result lets the WebView load the resource normally.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        int code = error.getErrorCode();
        String desc = error.getDescription().toString();
        String url = request != null ? request.getUrl().toString() : "unknown";

        // Log detailed error information
        Log.e(TAG, "WebView Error on URL: " + url);
        Log.e(TAG, "  Error Code: " + code + ", Message: " + desc);
        Log.e(TAG, "  isForMainFrame: " + (request != null && request.isForMainFrame()));

        // Cache misses are not reported as errors, and neither are failed sub-resources of a page
        // that loads
        if (code == ERROR_UNKNOWN && desc.equals("net::ERR_CACHE_MISS")
                || request != null && !request.isForMainFrame()) {
            return;
        }

        ProgressBarHelper.dismissProgressDialog();
        if (mErrorListener != null) {
            mErrorListener.onError(error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        String url = request != null ? request.getUrl().toString() : "unknown";
        // -1 and "unknown" stand in when no response object exists. HTTP errors are only logged
        // and never reach the error listener.
        int statusCode = errorResponse != null ? errorResponse.getStatusCode() : -1;
        String statusMsg = errorResponse != null ? errorResponse.getReasonPhrase() : "unknown";

        Log.e(TAG, "HTTP Error on URL: " + url);
        Log.e(TAG, "  Status: " + statusCode + " " + statusMsg);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String url = error.getUrl();
        Log.w(TAG, "SSL Error on URL: " + url);
        Log.w(TAG, "  Primary Error: " + error.getPrimaryError());

        // Compare with our embedded certificates
        SslCertificate sslCert = error.getCertificate();
        // The server's state is saved once, outside the loop, and reused against each bundled
        // certificate.
        Bundle serverCertState = SslCertificate.saveState(sslCert);

        for (SslCertificate cert : certificates) {
            // A cheap string match picks candidates first; then every field in the bundled
            // certificate's saved state must equal the server's.
            if (TextUtils.equals(sslCert.toString(), cert.toString())) {
                Bundle bundledCertState = SslCertificate.saveState(cert);
                boolean valid = true;
                // Only the bundled certificate's keys are checked, so extra server fields do not
                // matter. A key absent on the server reads as null and fails unless the bundled
                // value is also null.
                for (String key : bundledCertState.keySet()) {
                    Object serverValue = serverCertState.get(key);
                    Object bundledValue = bundledCertState.get(key);

                    // Byte arrays are compared by content, because Objects.equals on arrays
                    // compares references and would reject equal certificates.
                    if (serverValue instanceof byte[] && bundledValue instanceof byte[]) {
                        if (!Arrays.equals((byte[]) serverValue, (byte[]) bundledValue)) {
                            valid = false;
                            break;
                        }
                    } else {
                        // A field the server certificate lacks is a mismatch too.
                        if (!Objects.equals(serverValue, bundledValue)) {
                            valid = false;
                            break;
                        }
                    }
                }

                if (valid) {
                    Log.d(TAG, "SSL Certificate matched embedded certificate, proceeding");
                    // The first fully matching certificate lets the load continue; otherwise the
                    // loop goes on, and the request is cancelled below.
                    handler.proceed();
                    return;
                }
            }
        }

        // Cancel the request if no embedded certificate matches
        handler.cancel();
        String message = "SSL Error " + error.getPrimaryError() + " on URL: " + url;
        Log.w(TAG, message);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        Log.d(TAG, "Finish to load");
        // Tells the page whether to use imperial units, based on the default UnitLocale.
        Boolean isImperial = UnitLocale.getDefault() == UnitLocale.Imperial;

        // Notify the web app that the native side is ready
        if (mUrlPath == null || mUrlPath.equals("")) {
            Product selectedProduct = null;
            // A user with an empty product list sends null as the selected product.
            if (mUser != null && mUser.products.size() > 0) {
                selectedProduct = mUser.products.get(0);
            }

            // After release the wrapper is null, so the dialog is not dismissed here and the
            // listener is not told.
            if (mWebViewWrapper != null) {
                mWebViewWrapper.notifyNativeAppReady(isImperial, mUser, selectedProduct, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        ProgressBarHelper.dismissProgressDialog();
                        notifyPageFinished(url);
                    }
                });
            }
        } else if (mUrlPath.equals(WebViewActivity.PATH_VERIFY)) {
            if (mWebViewWrapper != null) {
                mWebViewWrapper.notifyNativeAppReady(isImperial, null, null, false, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        ProgressBarHelper.dismissProgressDialog();
                        notifyPageFinished(url);
                    }
                });
            }
        } else {
            if (mWebViewWrapper != null) {
                mWebViewWrapper.notifyNativeAppReady(isImperial, null, null, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        ProgressBarHelper.dismissProgressDialog();
                        notifyPageFinished(url);
                    }
                });
            }
        }
    }

    /**
     * Always returns true, so the WebView never navigates on its own; ordinary URLs are loaded
     * explicitly through loadUrl.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Activity activity = mActivityRef.get();
        if (null == activity) {
            view.loadUrl(url);
            return true;
        }
        // The mail link opens a send intent, and the reload puts the page back in place of the
        // link.
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent i = newEmailIntent(activity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            activity.startActivity(i);
            view.reload();
            return true;
        }
        if(url.startsWith("market:")){
            // The browser fallback opens the store listing for this app's package, whatever id the
            // market URL named.
            String appId = activity.getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager pm = activity.getPackageManager();
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(rateIntent, 0)) {
                // Only a resolver from the Play Store package is launched directly, as a new task
                // that clears any activities above it.
                if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo ai = resolveInfo.activityInfo;
                    ComponentName comp = new ComponentName(ai.applicationInfo.packageName, ai.name);
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    rateIntent.setComponent(comp);
                    activity.startActivity(rateIntent);
                    return true;
                }
            }
            // No Play Store app installed, open the store page in a browser
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            activity.startActivity(webIntent);
            return true;
        }
        view.loadUrl(url);
        return true;
    }

    /**
     * EXTRA_EMAIL and EXTRA_CC take arrays. The message/rfc822 type narrows the chooser to mail
     * apps.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Without a cc address the CC extra is set to null rather than an empty array.
        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
        intent.setType("message/rfc822");
        return intent;
    }

    private void notifyPageFinished(String url) {
        if (mPageFinishedListener != null) {
            mPageFinishedListener.onPageFinished(url);
        }
    }

    /**
     * Call when the owning screen is done; later page and error callbacks then do nothing outside
     * this class.
     */
    public void release() {
        mWebViewWrapper = null;
        mErrorListener = null;
        mPageFinishedListener = null;
    }

    /**
     * Receives the finished URL only after the page has answered notifyNativeAppReady.
     */
    public interface PageFinishedListener {
        void onPageFinished(String url);
    }

    /**
     * Receives main-frame load errors other than cache misses.
     */
    public interface OnErrorListener {
        void onError(WebResourceError error);
    }
}
