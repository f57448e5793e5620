package com.melvovio.app.views;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Turns web addresses and e-mail addresses in a text view into links that open through
 * DefensiveURLSpan, so a link that no installed app can open does nothing instead of crashing.
 */
public class TextLinkifier {

    /**
     * @param mask the Linkify mask, e.g. Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
     */
    public static void linkify(TextView textView, int mask) {
        Spannable text = new SpannableString(textView.getText());
        if (!Linkify.addLinks(text, mask)) {
            return;
        }

        // Each plain URLSpan is swapped for a defensive one over the same range.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // mailto: links are handed over as the bare address, which DefensiveURLSpan recognises
            // as an e-mail.
            String url = span.getURL().startsWith("mailto:") ? span.getURL().substring(7) : span.getURL();
            text.setSpan(new DefensiveURLSpan(textView.getContext(), url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The auto-link mask would linkify the text again on setText and drop the defensive spans.
        textView.setAutoLinkMask(0);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
