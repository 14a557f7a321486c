package ch.nzz.ebalance.helpers.justifiedtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its text justified: each line but the last of a paragraph is stretched
 * to the full width by widening the gaps between its words. The line breaks stay the TextView's
 * own, so the measured height fits.
 */
public class TextViewEx extends TextView {

    private boolean justify = false;

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the text, drawn justified when justify is true.
     */
    public void setText(String text, boolean justify) {
        this.justify = justify;
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (!justify || layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = getText();
        float left = getCompoundPaddingLeft();
        float width = getWidth() - left - getCompoundPaddingRight();
        int lineCount = layout.getLineCount();
        for (int line = 0; line < lineCount; line++) {
            String lineText = text.subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString();
            float baseline = getExtendedPaddingTop() + layout.getLineBaseline(line);
            String[] words = lineText.trim().split("\\s+");
            if (line == lineCount - 1 || lineText.endsWith("\n") || words.length < 2) {
                canvas.drawText(lineText.trim(), left, baseline, paint);
                continue;
            }
            float[] widths = new float[words.length];
            float wordsWidth = 0;
            for (int i = 0; i < words.length; i++) {
                widths[i] = paint.measureText(words[i]);
                wordsWidth += widths[i];
            }
            float gap = (width - wordsWidth) / (words.length - 1);
            float x = left;
            for (int i = 0; i < words.length; i++) {
                canvas.drawText(words[i], x, baseline, paint);
                x += widths[i] + gap;
            }
        }
    }
}
