/*
 * Turns plain text into a spannable in which hashtags, mentions, URLs, phone numbers, emails and
 * custom prefixes are colored and clickable. The enabled mode numbers drive everything.
 * findMatches asks patternForMode for each mode's regex, and buildSpannable attaches a
 * ClickableSpan to each match, colored by colorForMode. A tap on a span reports its mode, text and
 * range to the OnSpanClickListener. Spans are built only in setText(String), so modes, colors and
 * patterns must be set before it is called.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import com.melvovio.app.utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MelvovioTextView extends LoopdTextView {

  private                             OnSpanClickListener     clickListener;
  private                             int                     mentionColor    = Color.BLUE;
  private                             int                     hashtagColor    = Color.BLUE;
  private                             int                     urlColor        = Color.BLUE;
  private                             int                     phoneColor      = Color.BLUE;
  private                             int                     emailColor      = Color.BLUE;
  private                             int                     customColor     = Color.BLUE;
  private                             boolean                 suppressClick   = false;
  /**
   * These are the mode numbers used by patternForMode: 0 hashtag, 1 mention, 2 URL, 3 phone, 4
   * email, 5 custom. Null means no spans at all.
   */
  private                             List<Integer>           modeTypes;
  private final static                String                  PHONE_PATTERN   = Patterns.PHONE.pattern();
  private final static                String                  EMAIL_PATTERN   = Patterns.EMAIL_ADDRESS.pattern();
  private final static                String                  URL_PATTERN     = Patterns.WEB_URL.pattern();
  /**
   * Prefix regexes that getCustomRegularExpression joins for mode 5.
   */
  private                             ArrayList<String>  customPatterns;

  public MelvovioTextView(Context context) {
    super(context);
  }

  public MelvovioTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MelvovioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  private static class SpanMatch {
    private int start;
    private int end;
    private String text;
    private int mode;

    public SpanMatch(int start, int end, String text, int mode) {
      super();
      this.start = start;
      this.end = end;
      this.text = text;
      this.mode = mode;
    }
  }

  /**
   * Matches are collected mode by mode, so the list is grouped in modeTypes order, and matches
   * from different modes may overlap.
   */
  private List<SpanMatch> findMatches(String string) {
    List<SpanMatch> results = new LinkedList<>();
    if (modeTypes == null) {
      return results;
    }
    for (int modeType : modeTypes) {
      Pattern pattern;
      final int mode = modeType;
      final String patternString = patternForMode(mode);
      // Unknown modes, and mode 5 without any usable custom pattern, yield an empty pattern and
      // are skipped.
      if ("".equals(patternString)) {
        continue;
      }
      // The pattern is compiled again on every call, once for each enabled mode.
      pattern = Pattern.compile(patternString);
      final Matcher matcher = pattern.matcher(string);
      //make sure we have a minimal amount of digits in a phone number
      if (3 == mode) {
        while (matcher.find()) {
          final String foundMatch = matcher.group();
          int minimumSize = 7;
          // The length counts every matched character, not only digits: an 8-character match is
          // kept and a 7-character one is dropped.
          if (foundMatch.length() > minimumSize) {
            results.add(new SpanMatch(matcher.start(), matcher.end(), matcher.group(), mode));
          }
        }
      } else {
        while (matcher.find()) {
          results.add(new SpanMatch(matcher.start(), matcher.end(), matcher.group(), mode));
        }
      }
    }
    return results;
  }

  private String patternForMode(final int mode) {
    switch (mode) {
      case 0:  // hashtag mode
        // The leading group can take one whitespace character, so in "a #tag" the match is "
        // #tag", starting at the space.
        return "(?:^|\\s|$)#[\\p{L}0-9_]*";
      case 1:  // mention mode;
        return "(?:^|\\s|$)@[\\p{L}0-9_]*";
      case 2:  // Url mode;
        return URL_PATTERN;
      case 3:  // Phone mode;
        return PHONE_PATTERN;
      case 4:  // email mode;
        return EMAIL_PATTERN;
      case 5:  // custom mode;
        return getCustomRegularExpression();
      default:
        return "";
    }
  }

  private int colorForMode(final int mode) {
    switch (mode) {
      case 0:  // hashtag mode
        return hashtagColor;
      case 1:  // mention mode;
        return mentionColor;
      case 2:  // Url mode;
        return urlColor;
      case 3:  // Phone mode;
        return phoneColor;
      case 4:  // email mode;
        return emailColor;
      case 5:  // custom mode;
        return customColor;
      default:
        return Color.BLUE;
    }
  }

  private String getCustomRegularExpression() {
    if (customPatterns == null) {
      return "";
    }
    // Blank entries are skipped. The entries a and b give
    // ((?:^|\s|$)a[\p{L}0-9_]*|(?:^|\s|$)b[\p{L}0-9_]*). A single entry comes back without the
    // outer parentheses.
    final int patterns = customPatterns.size();
    final StringBuilder customExpression = new StringBuilder();
    if (1 < patterns) {
      customExpression.append("(");
    }
    for (int i = 0; i < patterns; i++) {
      String pattern = customPatterns.get(i);
      if (!StringUtil.isNullOrBlank(pattern)) {
        // A length above 1 means an alternative already follows the "(", so a pipe is added only
        // from the second non-blank entry on.
        if (1 < patterns && customExpression.length() > 1) {
          customExpression.append("|");
        }
        customExpression.append("(?:^|\\s|$)" + pattern + "[\\p{L}0-9_]*");
      }
    }
    if (1 < patterns) {
      // If every entry was blank, only "(" is left. Returning an empty string then makes
      // findMatches skip mode 5.
      if (customExpression.length() == 1) {
        return "";
      }
      customExpression.append(")");
    }
    return customExpression.toString();
  }

  @Override
  public boolean performClick() {
    // A span tap sets this flag, so the click that follows is swallowed once and the flag is
    // reset.
    if (suppressClick) {
      suppressClick = false;
      return false;
    } else {
      return super.performClick();
    }
  }

  public void setClickListener(final OnSpanClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setColorModeCustom(final int color) {
    customColor = color;
  }

  public void setColorModeEmail(final int color) {
    emailColor = color;
  }

  public void setColorModeHashtag(final int color) {
    hashtagColor = color;
  }

  public void setColorModeMention(final int color) {
    mentionColor = color;
  }

  public void setColorModePhone(final int color) {
    phoneColor = color;
  }

  public void setColorModeUrl(final int color) {
    urlColor = color;
  }

  public void setCustomPattern(ArrayList<String> pattern) {
    customPatterns = pattern;
  }

  /**
   * Adds one mode without duplicates, creating the list on first use.
   */
  public void setModeType(int modeType) {
    if (modeTypes == null) {
      modeTypes = new ArrayList<>();
    }
    if (!modeTypes.contains(modeType)) {
      modeTypes.add(modeType);
    }
  }

  public void setModeType(List<Integer> modeType) {
    // Replaces the whole list with the caller's own list object. Null turns off all spans.
    modeTypes = modeType;
  }

  public void setText(String string) {
    Spannable span = buildSpannable(string);
    setText(span);
    // LinkMovementMethod is what passes taps on to the ClickableSpans.
    setMovementMethod(new LinkMovementMethod());
  }

  private Spannable buildSpannable(String string) {
    Spannable spannable = new SpannableString(string);
    List<SpanMatch> matches = findMatches(string);
    for (final SpanMatch match : matches) {
      // The color is read now, when spans are built. The listener is read only when a span is
      // tapped, so setClickListener still works after setText.
      final int color = colorForMode(match.mode);

      spannable.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          if (clickListener != null) {
            // The flag is set only when a listener exists, so without one the view's normal click
            // goes through.
            suppressClick = true;
            clickListener.onSpanClick(getContext().getApplicationContext(), match.mode, match.text, match.start, match.end);
          }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
          // super sets the link color and an underline. The color is then replaced by the mode's
          // color, and the underline stays.
          super.updateDrawState(ds);
          ds.setColor(color);
          ds.bgColor = Color.TRANSPARENT;
        }
      }, match.start, match.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return spannable;
  }

  public interface OnSpanClickListener {
    /**
     * mode is the number from modeTypes. start and end give the match's character range, with end
     * exclusive.
     */
    void onSpanClick(Context context, int mode, String text, int start, int end);
  }
}
