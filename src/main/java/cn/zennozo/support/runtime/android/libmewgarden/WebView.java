package cn.zennozo.support.runtime.android.libmewgarden;

import android.content.Context;

import org.xwalk.core.XWalkView;

/**
 * The web view that GardenView shows under its loading overlay.
 */
public class WebView extends XWalkView {

    /**
     * Only a Context constructor exists, so this view cannot be inflated from an XML layout.
     */
    public WebView(Context context) {
        super(context);
    }
}
