/*
 * Shows a native ad as plain text in a single TextView that fills a FrameLayout.
 */
package io.dcloud.sdk.poly.adapter.google.template;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The view of one feed ad: its headline and body as text.
 */
public class TemplateView extends FrameLayout {

    private final TextView textView;

    public TemplateView(Context context, int feedType) {
        super(context);
        textView = new TextView(context);
        addView(textView);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // The text is the headline, a newline, then the body; a null part appears as "null"
        // through string concatenation.
        textView.setText(nativeAd.getHeadline() + "\n" + nativeAd.getBody());
    }

    public CharSequence getText() {
        // Empty until setNativeAd has been called.
        return textView.getText();
    }
}
