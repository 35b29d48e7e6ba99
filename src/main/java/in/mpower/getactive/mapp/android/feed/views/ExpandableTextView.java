/*
 * A text view that shows at most trimLength + 1 characters followed by a blue "Read more" suffix,
 * and switches between the cut and full text on each tap. Each external setText stores the full
 * text, rebuilds the cut version, and shows whichever one the trim flag selects. The trim length
 * comes from the ExpandableTextView styleable attribute, with a fallback default.
 */
package in.mpower.getactive.mapp.android.feed.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.feed.R;

public class ExpandableTextView extends AppCompatTextView {
    /**
     * Used when the layout does not set the trimLength attribute.
     */
    private static final int DEFAULT_TRIM_LENGTH = 150;
    private static final String ELLIPSIS = "   Read more";

    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    /**
     * Views start collapsed.
     */
    private boolean trim = true;
    private int trimLength;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        setTrimLength(a.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH));
        // The TypedArray must be recycled once the value has been read.
        a.recycle();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performTrimOrExpand();
            }
        });
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public void performTrimOrExpand() {
        // Flips the mode, then redraws from the text already stored; it does not recompute the cut
        // version.
        trim = !trim;
        setText();
        requestFocusFromTouch();
    }

    private void setText() {
        // Calls the superclass directly so the stored original text is not overwritten with the
        // displayed text.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // originalText must be assigned before getTrimmedText runs, because that method reads the
        // field rather than its parameter.
        originalText = text;
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    private CharSequence getTrimmedText(CharSequence text) {
        SpannableString ss = new SpannableString(ELLIPSIS);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_blue)), 0, ELLIPSIS
                .length(), 0);
        // Text at or under trimLength is returned unchanged and gets no suffix.
        if (originalText != null && originalText.length() > trimLength) {
            // The end index is exclusive, so trimLength + 1 characters are kept; for example, with
            // 150 and a 200-character text, 151 characters are followed by "   Read more".
            SpannableStringBuilder sb =
                    new SpannableStringBuilder(originalText, 0, trimLength + 1)
                            .append(ss);
            return sb;
        } else {
            return originalText;
        }
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        // Rebuilds and redisplays right away, so a new length takes effect without another setText
        // call.
        trimmedText = getTrimmedText(originalText);
        setText();
    }

    public int getTrimLength() {
        return trimLength;
    }
}
