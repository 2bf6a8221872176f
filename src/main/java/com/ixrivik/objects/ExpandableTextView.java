/*
 * A text view that shows a shortened copy of its text while trimmed is true and the full text
 * otherwise. Every setText and setTrimLength call rebuilds the short copy and redisplays, and the
 * constructor attaches an ExpandToggleListener as the click listener.
 */
package com.ixrivik.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.mobility.res.R;

public class ExpandableTextView extends androidx.appcompat.widget.AppCompatTextView {

    private CharSequence originalText;
    private CharSequence trimmedText;
    private int trimLength; //length after which we have to trim
    private BufferType bufferType;
    boolean trimmed = true;

    public ExpandableTextView(Context context) {
        this(context, null);

    }

    /**
     * Calls super.setText so the overridden setText is not re-entered and the stored original text
     * is kept.
     */
    final void updateDisplayedText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trimmed ? trimmedText : originalText;
    }

    public CharSequence getOriginalText() {

        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    /**
     * originalText is stored before buildTrimmedText runs because that method reads the field, not
     * its argument.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trimmedText = buildTrimmedText(text);
        bufferType = type;
        updateDisplayedText();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        this.trimmedText = buildTrimmedText(this.originalText);
        updateDisplayedText();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Falls back to 120 characters when the attribute is not set. The superclass constructor
        // already set the layout's text while trimLength was 0, so the trimmed text is built again.
        setTrimLength(typedArray.getInt(R.styleable.ExpandableTextView_trimLength, 120));
        typedArray.recycle();

        setOnClickListener(new ExpandToggleListener(this));
    }

    /**
     * With trimLength 120 and a 200-character text, the result is the first 121 characters
     * followed by " (.....) "; a text of 120 characters or fewer, or null, comes back unchanged.
     */
    private CharSequence buildTrimmedText(CharSequence text) {
        if (originalText != null && originalText.length() > trimLength) {
            return new SpannableStringBuilder(originalText, 0, trimLength + 1).append(" (.....) ");
        } else {
            return originalText;
        }
    }

}
