// Stand-in for webview_flutter's WebViewClientProxyApi and its two clients (not served here), as DispatchTask modes 13-16 call them.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes WebView client events on to Dart. With no Dart side in this stand-in, a loading request
 * is left alone and a client-certificate request is cancelled, as a plain WebViewClient does.
 */
public class WebViewClientProxyApi {

  /** Reports that the view is about to load the request. */
  public void requestLoading(WebViewClient client, WebView view, WebResourceRequest request) {}

  /** Reports a client-certificate request; cancelled here, as nothing answers it. */
  public void onReceivedClientCertRequest(
      WebViewClient client, WebView view, ClientCertRequest request) {
    request.cancel();
  }

  /** The client used with the WebView compat library. */
  public static class WebViewClientCompatImpl extends WebViewClient {
    private final WebViewClientProxyApi api;

    public WebViewClientCompatImpl(WebViewClientProxyApi api) {
      this.api = api;
    }

    /** Forwards a client-certificate request to the api. */
    public static void p(WebViewClientCompatImpl client, WebView view, ClientCertRequest request) {
      client.api.onReceivedClientCertRequest(client, view, request);
    }

    /** Forwards a loading request to the api. */
    public static void A(WebViewClientCompatImpl client, WebView view, WebResourceRequest request) {
      client.api.requestLoading(client, view, request);
    }
  }

  /** The plain platform client. */
  public static class WebViewClientImpl extends WebViewClient {
    private final WebViewClientProxyApi api;

    public WebViewClientImpl(WebViewClientProxyApi api) {
      this.api = api;
    }

    /** Forwards a loading request to the api. */
    public static void s(WebViewClientImpl client, WebView view, WebResourceRequest request) {
      client.api.requestLoading(client, view, request);
    }

    /** Forwards a client-certificate request to the api. */
    public static void j(WebViewClientImpl client, WebView view, ClientCertRequest request) {
      client.api.onReceivedClientCertRequest(client, view, request);
    }
  }
}
