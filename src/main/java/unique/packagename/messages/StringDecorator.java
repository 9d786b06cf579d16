/*
 * Turns inline markers into styled text: *bold*, _italic_ and ~strikethrough~. Marker positions
 * are collected per type and sorted. The marker characters are then cut out while each position is
 * shifted left by the number of markers before it. Finally, consecutive markers of one type are
 * paired into start and end spans on the trimmed text.
 */
package unique.packagename.messages;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringDecorator {
    /**
     * Opening marker at text start or after whitespace, lazy content ending in a non-space, then
     * the closing marker; "a *b* c" matches, "a*b*" does not.
     */
    private static final String TAG_REGEX = "(?:^|\\s)%s(.*?\\S)%s";

    /**
     * This overload appends from the input CharSequence, so spans it already carries survive
     * trimming.
     */
    public static CharSequence getDecoratedString(CharSequence text) {
        String rawText = text.toString();
        if (canBeDecorated(rawText)) {
            List<SpanInfo> spanInfos = getDecorationSpansInfoList(rawText);
            // removes the tag characters and shifts the span indexes to the trimmed text
            text = trimDecorationTagsAndAdjustSpans(text, spanInfos);
            if (!spanInfos.isEmpty()) {
                SpannableString spannableString = new SpannableString(text);
                applySpans(spanInfos, spannableString);
                text = spannableString;
            }
        }
        return text;
    }

    public static CharSequence getDecoratedString(String rawText) {
        SpannableString spannableString = new SpannableString(rawText);
        if (canBeDecorated(rawText)) {
            List<SpanInfo> spanInfos = getDecorationSpansInfoList(rawText);
            // removes the tag characters and shifts the span indexes to the trimmed text
            spannableString = new SpannableString(trimDecorationTagsAndAdjustSpans(rawText, spanInfos));
            if (!spanInfos.isEmpty()) {
                applySpans(spanInfos, spannableString);
            }
        }
        return spannableString;
    }

    @NonNull
    public static String trimDecorationTagsAndAdjustSpans(String rawText, List<SpanInfo> spanInfos) {
        StringBuilder stringBuilder = new StringBuilder();
        int inc = 0;
        int last = 0;
        // For "say *hi* now" the markers sit at 4 and 7: "say " and "hi" are copied and indexes
        // become 4 and 6, giving "say hi now".
        for(SpanInfo spanInfo : spanInfos) {
            stringBuilder.append(rawText.substring(last, spanInfo.index));
            last = spanInfo.index + 1;
            spanInfo.index -= inc;
            inc++;
        }
        // With no markers nothing is appended, so the result is empty rather than the input.
        if (spanInfos.size() > 0) {
            stringBuilder.append(rawText.substring(last, rawText.length()));
        }
        return stringBuilder.toString();
    }

    @NonNull
    public static CharSequence trimDecorationTagsAndAdjustSpans(CharSequence rawText, List<SpanInfo> spanInfos) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        int inc = 0;
        int last = 0;
        for(SpanInfo spanInfo : spanInfos) {
            stringBuilder.append(rawText.subSequence(last, spanInfo.index));
            last = spanInfo.index + 1;
            spanInfo.index -= inc;
            inc++;
        }
        if (spanInfos.size() > 0) {
            stringBuilder.append(rawText.subSequence(last, rawText.length()));
        }
        return stringBuilder;
    }

    @NonNull
    public static List<SpanInfo> getDecorationSpansInfoList(String rawText) {
        List<SpanInfo> spanInfos = new ArrayList<>();
        spanInfos.addAll(getSpanInfosFortype(rawText, SpanInfo.TYPE_BOLD, SpanInfo.CHARACTER_BOLD));
        spanInfos.addAll(getSpanInfosFortype(rawText, SpanInfo.TYPE_ITALIC, SpanInfo.CHARACTER_ITALIC));
        spanInfos.addAll(getSpanInfosFortype(rawText, SpanInfo.TYPE_STRIKETHROUGH, SpanInfo.CHARACTER_STRIKETHROUGH));
        // Sorting by index interleaves all three types so applySpans can pair them in text order.
        Collections.sort(spanInfos);
        return spanInfos;
    }

    @NonNull
    public static void applySpans(List<SpanInfo> spanInfos, Spannable spannableString) {
        SpanInfo boldSpanStart = null;
        SpanInfo italicSpanStart = null;
        SpanInfo strikethroughSpanStart = null;

        // Markers of one type alternate opening and closing, so the list must be sorted and
        // already adjusted to the trimmed text.
        for(SpanInfo spanInfo : spanInfos) {
            switch (spanInfo.type) {
                case SpanInfo.TYPE_BOLD: {
                    if (boldSpanStart != null) {
                        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldSpanStart.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        boldSpanStart = null;
                    } else {
                        boldSpanStart = spanInfo;
                    }
                    break;
                }
                case SpanInfo.TYPE_ITALIC: {
                    if (italicSpanStart != null) {
                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), italicSpanStart.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        italicSpanStart = null;
                    } else {
                        italicSpanStart = spanInfo;
                    }
                    break;
                }
                case SpanInfo.TYPE_STRIKETHROUGH: {
                    if(strikethroughSpanStart != null) {
                        spannableString.setSpan(new StrikethroughSpan(), strikethroughSpanStart.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        strikethroughSpanStart = null;
                    } else {
                        strikethroughSpanStart = spanInfo;
                    }
                    break;
                }
            }
        }
    }

    @NonNull
    private static List<SpanInfo> getSpanInfosFortype(String rawText, int type, String characters) {
        String pattern = String.format(StringDecorator.TAG_REGEX, characters, characters);
        List<SpanInfo> spanInfos = new ArrayList<>();
        Matcher m = Pattern.compile(pattern).matcher(rawText);
        String rn = System.getProperty("line.separator");
        while (m.find()) {
            // The match starts at the whitespace before the marker, so one is added; at text start
            // there is no such character, so it steps back to 0 when the text begins with the
            // unescaped marker.
            int spanStartIndex = m.start() + 1;
            if(spanStartIndex == 1 && rawText.startsWith(characters.replace("\\", ""))) {
                spanStartIndex--;
            }
            spanInfos.add(new SpanInfo(spanStartIndex, type, true));
            // The closing marker is the last matched character.
            spanInfos.add(new SpanInfo(m.end() - 1, type, false));
        }
        return spanInfos;
    }

    public static boolean canBeDecorated(String rawText) {
        return containsDecorationTag(rawText, SpanInfo.CHARACTER_BOLD) || containsDecorationTag(rawText, SpanInfo.CHARACTER_ITALIC) || containsDecorationTag(rawText, SpanInfo.CHARACTER_STRIKETHROUGH);
    }

    private static boolean containsDecorationTag(String rawText, String characters) {
        String pattern = String.format(TAG_REGEX, characters, characters);
        Matcher m = Pattern.compile(pattern).matcher(rawText);
        return m.find();
    }

    public static class SpanInfo implements Comparable<SpanInfo> {
        static final String CHARACTER_BOLD = "\\*";
        static final String CHARACTER_ITALIC = "_";
        static final String CHARACTER_STRIKETHROUGH = "~";
        static final int TYPE_BOLD = 0;
        static final int TYPE_ITALIC = 1;
        static final int TYPE_STRIKETHROUGH = 2;

        int type;
        int index = -1;
        boolean isStart;

        public SpanInfo(int index, int type, boolean isStart){
            this.index = index;
            this.type = type;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(SpanInfo another) {
            // Orders ascending by index.
            return another.index > this.index ? -1 : 1;
        }
    }
}
