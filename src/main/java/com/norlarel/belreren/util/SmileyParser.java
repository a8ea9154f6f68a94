package com.norlarel.belreren.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.belreren.dynavox.phone.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces smiley texts such as ":-)" with their images. The texts come from
 * R.array.default_smiley_texts, index-aligned with DEFAULT_SMILEY_RES_IDS and
 * R.array.default_smiley_names.
 */
public class SmileyParser {

    public static final int[] DEFAULT_SMILEY_RES_IDS = {
        R.drawable.emo_im_happy,
        R.drawable.emo_im_sad,
        R.drawable.emo_im_winking,
        R.drawable.emo_im_tongue_sticking_out,
        R.drawable.emo_im_surprised,
        R.drawable.emo_im_kissing,
        R.drawable.emo_im_yelling,
        R.drawable.emo_im_cool,
        R.drawable.emo_im_money_mouth,
        R.drawable.emo_im_foot_in_mouth,
        R.drawable.emo_im_embarrassed,
        R.drawable.emo_im_angel,
        R.drawable.emo_im_undecided,
        R.drawable.emo_im_crying,
        R.drawable.emo_im_lips_are_sealed,
        R.drawable.emo_im_laughing,
        R.drawable.emo_im_wtf,
        R.drawable.emo_im_heart,
        R.drawable.emo_im_mad,
        R.drawable.emo_im_smirk,
        R.drawable.emo_im_pokerface,
    };

    private static SmileyParser sInstance;

    private final Context mContext;
    private final Pattern mPattern;
    private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();

    private SmileyParser(Context context) {
        mContext = context;
        String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
        StringBuilder patternString = new StringBuilder(texts.length * 3);
        patternString.append('(');
        for (int i = 0; i < texts.length; i++) {
            mSmileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
            if (i > 0) {
                patternString.append('|');
            }
            patternString.append(Pattern.quote(texts[i]));
        }
        patternString.append(')');
        mPattern = Pattern.compile(patternString.toString());
    }

    public static void init(Context context) {
        sInstance = new SmileyParser(context.getApplicationContext());
    }

    public static void release() {
        sInstance = null;
    }

    public static SmileyParser getInstance() {
        return sInstance;
    }

    /** A copy of text with each smiley text covered by its image; null gives an empty builder. */
    public SpannableStringBuilder addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        Matcher matcher = mPattern.matcher(builder);
        while (matcher.find()) {
            int resId = mSmileyToRes.get(matcher.group());
            builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
