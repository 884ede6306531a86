/*
 * Stand-in for the Crosswalk web renderer's view (not served, not rebuilt). It draws nothing: a
 * load reads the URL (or the content given for it) on the main looper and reports start, error
 * and finish to the resource client.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class XWalkView extends View {

    private static final int ERROR_UNKNOWN = -1;

    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private String url;

    public XWalkView(Context context) {
        super(context);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    /**
     * The client is dropped, so no UI callback runs here, unlike Crosswalk's view, which keeps and
     * calls it.
     */
    public void setUIClient(XWalkUIClient client) {
    }

    public String getUrl() {
        return url;
    }

    public void load(final String url, final String content) {
        this.url = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resourceClient.onLoadStarted(XWalkView.this, url);
                if (content == null) {
                    try (InputStream in = new URL(url).openStream()) {
                        while (in.read(new byte[4096]) != -1) {
                        }
                    } catch (IOException e) {
                        resourceClient.onReceivedLoadError(XWalkView.this, ERROR_UNKNOWN, String.valueOf(e), url);
                    }
                }
                resourceClient.onLoadFinished(XWalkView.this, url);
            }
        });
    }
}
