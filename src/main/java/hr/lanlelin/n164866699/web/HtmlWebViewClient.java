/*
 * Adds nothing to WebViewClient, so every callback keeps the platform's default behaviour.
 */
package hr.lanlelin.n164866699.web;

import android.webkit.WebViewClient;

public class HtmlWebViewClient extends WebViewClient {
}
