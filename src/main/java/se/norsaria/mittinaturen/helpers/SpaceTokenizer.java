package se.norsaria.mittinaturen.helpers;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits text into words on spaces, so each word is completed on its own.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Returns the index just after the last space before cursor, or 0.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        // cursor must lie between 0 and the text length. For "red fox" with cursor 7 this returns
        // 4.
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    /**
     * Returns the index of the first space at or after cursor, or the text length.
     */
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        // For "red fox" with cursor 0 this returns 3.
        while (i < len && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    /**
     * Appends a space unless the text already ends with one, keeping any spans.
     */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            // The new string is one character longer. Spans are copied at the same offsets, so the
            // completed word keeps its formatting.
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }

}
