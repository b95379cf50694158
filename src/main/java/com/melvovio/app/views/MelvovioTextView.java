/*
 * Turns chosen kinds of text into clickable spans each time text is set. setText runs the pattern
 * of each added mode over the text in PRIORITY order, wraps each match that overlaps no earlier
 * span in a PatternSpan, and shows the result with LinkMovementMethod so taps reach the span. Each
 * span keeps its mode, matched text and offsets, and on a tap passes them to the listener set at
 * that moment.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text whose hashtags (mode 0), web addresses (2), phone numbers (4) and custom patterns (5)
 * are clickable, for the modes added with setModeType. A click goes to the OnPatternClickListener
 * with the mode, the matched text and where it stands.
 */
public class MelvovioTextView extends AppCompatTextView {

    public interface OnPatternClickListener {
        /**
         * start and end are the match's offsets in the text as it was set, end exclusive.
         */
        void onPatternClick(Context context, int mode, String value, int start, int end);
    }

    /** Where matches overlap, the earlier mode here wins. */
    private static final int[] PRIORITY = {5, 2, 0, 4};
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");
    /**
     * Needs at least seven characters: an optional plus, a digit, five or more digits, spaces,
     * brackets or hyphens, and a closing digit; "555-0100" matches, "12345" does not.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d ()-]{5,}\\d");

    /**
     * Modes take effect only on the next setText; text already shown keeps its spans.
     */
    private final List<Integer> modes = new ArrayList<>();
    private Pattern customPattern;
    private OnPatternClickListener clickListener;

    public MelvovioTextView(Context context) {
        super(context);
    }

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeType(int mode) {
        if (!modes.contains(mode))
            modes.add(mode);
    }

    /** The texts that mode 5 makes clickable, such as "@Ann_Lee". */
    public void setCustomPattern(List<String> patterns) {
        StringBuilder regex = new StringBuilder();
        for (String pattern : patterns) {
            if (regex.length() > 0)
                regex.append('|');
            // Quoting makes each entry match literally; with alternation the earliest listed entry
            // that matches at a position wins, so "Ann" listed before "Ann Lee" links only "Ann".
            regex.append(Pattern.quote(pattern));
        }
        customPattern = Pattern.compile(regex.toString());
    }

    public void setClickListener(OnPatternClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // modes is null while the super constructor sets the first text
        if (modes == null || text == null || modes.isEmpty()) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        for (int mode : PRIORITY) {
            Pattern pattern = mode == 0 ? HASHTAG : mode == 2 ? Patterns.WEB_URL : mode == 4 ? PHONE : customPattern;
            // Modes outside PRIORITY are never applied, and mode 5 is skipped until
            // setCustomPattern has run.
            if (!modes.contains(mode) || pattern == null)
                continue;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // A match overlapping an already placed span is dropped, so a hashtag inside a
                // linked web address stays part of that address.
                if (spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length == 0)
                    spannable.setSpan(new PatternSpan(mode, matcher.group(), matcher.start(), matcher.end()),
                            matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spannable, BufferType.SPANNABLE);
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick; it is set only once.
        if (!(getMovementMethod() instanceof LinkMovementMethod))
            setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class PatternSpan extends ClickableSpan {
        private final int mode, start, end;
        private final String value;

        PatternSpan(int mode, String value, int start, int end) {
            this.mode = mode;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (clickListener != null)
                clickListener.onPatternClick(getContext(), mode, value, start, end);
        }
    }
}
