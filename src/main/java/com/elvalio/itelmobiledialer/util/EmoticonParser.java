/*
 * Turns emoticon text such as ":)" or "<3" in a CharSequence into inline images, and keeps a
 * numbered catalogue of emoticons. A static initializer first fills emoticonList and emoticonsById
 * with 41 entries, then fills patternMap with literal patterns mapped to drawables.
 * addEmoticonSpans runs every pattern over the text and puts an ImageSpan on each match. The
 * catalogue and the pattern table are filled separately: the catalogue uses the _2x drawables and
 * keywords ending in a space, while the patterns use the plain drawables. All state is static and
 * is built once, when the class loads.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmoticonParser {
	/**
	 * Catalogue in id order: the entry for id n sits at index n - 1, and the static block relies
	 * on this while filling emoticonsById.
	 */
	public static final ArrayList<Emoticon> emoticonList;
	/**
	 * Maps each id from 1 to 41 to the same Emoticon object that is held in emoticonList.
	 */
	public static final HashMap<Integer, Emoticon> emoticonsById;
	private static final Spannable.Factory spannableFactory;
	/**
	 * Maps each literal pattern to a drawable id. Being a HashMap, its iteration order is not
	 * fixed, so addEmoticonSpans cannot depend on which pattern runs first; its span containment
	 * rule makes the longer of two nested emoticons win either way.
	 */
	private static final HashMap<Pattern, Integer> patternMap;

	/**
	 * Returns text as a Spannable with an ImageSpan over each emoticon found; null text gives an
	 * empty SpannableStringBuilder. All patterns work on the same Spannable, so later patterns see
	 * the spans set by earlier ones.
	 */
	public static Spannable addEmoticonSpans(final Context context,
			final CharSequence text) {
		if (text == null)
			return new SpannableStringBuilder("");

		// The factory gives a Spannable so spans can be set and queried, and the matcher reads
		// that same object as a CharSequence.
		Spannable spannable = EmoticonParser.spannableFactory
				.newSpannable(text);

		for (final Map.Entry<Pattern, Integer> entry : EmoticonParser.patternMap
				.entrySet()) {
			final Matcher matcher = entry.getKey().matcher(spannable);

			// find resumes after the previous match, so matches of one pattern never overlap each
			// other.
			while (matcher.find()) {
				boolean set = true;

				// An ImageSpan lying wholly inside the match range is a shorter emoticon nested in
				// this one, so it is replaced. A span reaching past the range belongs to a longer
				// emoticon, so this match is left alone. Example with "3:)": if ":)" ran first,
				// its span covers 1 to 3, inside the devil match 0 to 3, so it is removed and the
				// devil image set. If "3:)" ran first, the later ":)" match 1 to 3 finds the span
				// 0 to 3 starting before it and is skipped.
				for (final ImageSpan span : spannable.getSpans(
						matcher.start(), matcher.end(), ImageSpan.class))
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
						spannable.removeSpan(span);
					else {
						set = false;
						break;
					}

				// Exclusive at both ends, so text typed at either edge does not join the span.
				if (set)
					spannable.setSpan(
							new ImageSpan(context, entry.getValue()),
							matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return spannable;
	}

	/**
	 * Pattern.quote makes scode literal, so characters such as ( ) * ? | $ do not act as regex
	 * syntax; ":(" matches just those two characters.
	 */
	private static void addPattern(
			final HashMap<Pattern, Integer> patternMap,
			final String scode,
			final int resId) {
		patternMap.put(Pattern.compile(Pattern.quote(scode)), resId);
	}

	static {
		emoticonList = new ArrayList<>();
		emoticonsById = new HashMap<>();

		// Java evaluates each put's arguments left to right, so addEmoticon appends the entry
		// before emoticonList.get reads it. The index passed to get must be the id minus 1, the
		// position just appended, and the id serves as both the type and the map key. Inserting or
		// reordering a line without renumbering both the id and the index maps ids to the wrong
		// Emoticon.
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.smile_2x, 1, ":) ", EmoticonParser.emoticonList, 1), EmoticonParser.emoticonList.get(0));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.angry_2x, 2, ":@ ", EmoticonParser.emoticonList, 2), EmoticonParser.emoticonList.get(1));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.frown_2x, 3, ":( ", EmoticonParser.emoticonList, 3), EmoticonParser.emoticonList.get(2));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.gasp_2x, 4, ":O ", EmoticonParser.emoticonList, 4), EmoticonParser.emoticonList.get(3));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.grin1_2x, 5, ":D ", EmoticonParser.emoticonList, 5), EmoticonParser.emoticonList.get(4));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.lough_2x, 6, ":)) ", EmoticonParser.emoticonList, 6), EmoticonParser.emoticonList.get(5));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.tongue_2x, 7, ":P ", EmoticonParser.emoticonList, 7), EmoticonParser.emoticonList.get(6));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.wink1_2x, 8, ";) ", EmoticonParser.emoticonList, 8), EmoticonParser.emoticonList.get(7));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.curly_lips_2x, 9, ":3 ", EmoticonParser.emoticonList, 9), EmoticonParser.emoticonList.get(8));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.kiss_2x, 10, ":* ", EmoticonParser.emoticonList, 10), EmoticonParser.emoticonList.get(9));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.sleepy_2x, 11, ":Z ", EmoticonParser.emoticonList, 11), EmoticonParser.emoticonList.get(10));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.glasses_2x, 12, "8) ", EmoticonParser.emoticonList, 12), EmoticonParser.emoticonList.get(11));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.sunglasses_2x, 13, "B| ", EmoticonParser.emoticonList, 13), EmoticonParser.emoticonList.get(12));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.upset1_2x, 14, ">:O ", EmoticonParser.emoticonList, 14), EmoticonParser.emoticonList.get(13));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.confused_2x, 15, "o.O ", EmoticonParser.emoticonList, 15), EmoticonParser.emoticonList.get(14));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.angel_2x, 16, "O:) ", EmoticonParser.emoticonList, 16), EmoticonParser.emoticonList.get(15));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.devil_2x, 17, "3:) ", EmoticonParser.emoticonList, 17), EmoticonParser.emoticonList.get(16));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.unsure1_2x, 18, ":\\ ", EmoticonParser.emoticonList, 18), EmoticonParser.emoticonList.get(17));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.cry_2x, 19, ":'( ", EmoticonParser.emoticonList, 19), EmoticonParser.emoticonList.get(18));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.heart_2x, 20, "<3 ", EmoticonParser.emoticonList, 20), EmoticonParser.emoticonList.get(19));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.penguin_2x, 21, "<(\") ", EmoticonParser.emoticonList, 21), EmoticonParser.emoticonList.get(20));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.poop1_2x, 22, ":poop: ", EmoticonParser.emoticonList, 22), EmoticonParser.emoticonList.get(21));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.worried_2x, 23, ">:( ", EmoticonParser.emoticonList, 23), EmoticonParser.emoticonList.get(22));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.emabarassed_2x, 24, ":$ ", EmoticonParser.emoticonList, 24), EmoticonParser.emoticonList.get(23));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.zero_2x, 25, ":0 ", EmoticonParser.emoticonList, 25), EmoticonParser.emoticonList.get(24));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.three, 26, "::3 ", EmoticonParser.emoticonList, 26), EmoticonParser.emoticonList.get(25));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.four_2x, 27, ":4 ", EmoticonParser.emoticonList, 27), EmoticonParser.emoticonList.get(26));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.wave_2x, 28, ":-h ", EmoticonParser.emoticonList, 28), EmoticonParser.emoticonList.get(27));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.six_2x, 29, ":6 ", EmoticonParser.emoticonList, 29), EmoticonParser.emoticonList.get(28));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.eight_2x, 30, ":8 ", EmoticonParser.emoticonList, 30), EmoticonParser.emoticonList.get(29));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.nine_2x, 31, ":9 ", EmoticonParser.emoticonList, 31), EmoticonParser.emoticonList.get(30));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.twelve_2x, 32, ":12 ", EmoticonParser.emoticonList, 32), EmoticonParser.emoticonList.get(31));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.thinking_2x, 33, ":-? ", EmoticonParser.emoticonList, 33), EmoticonParser.emoticonList.get(32));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.thumbs_up_2x, 34, "(Y) ", EmoticonParser.emoticonList, 34), EmoticonParser.emoticonList.get(33));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.fiftyfour_2x, 35, ":54 ", EmoticonParser.emoticonList, 35), EmoticonParser.emoticonList.get(34));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.fiftysix_2x, 36, ":56 ", EmoticonParser.emoticonList, 36), EmoticonParser.emoticonList.get(35));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.sixty_2x, 37, ":60 ", EmoticonParser.emoticonList, 37), EmoticonParser.emoticonList.get(36));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.sixtyseven_2x, 38, ":67 ", EmoticonParser.emoticonList, 38), EmoticonParser.emoticonList.get(37));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.seventytwo_2x, 39, ":72 ", EmoticonParser.emoticonList, 39), EmoticonParser.emoticonList.get(38));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.broken_heart_2x, 40, "=(( ", EmoticonParser.emoticonList, 40), EmoticonParser.emoticonList.get(39));
		EmoticonParser.emoticonsById.put(EmoticonUtil.addEmoticon(R.drawable.eightyeight_2x, 41, ":88 ", EmoticonParser.emoticonList, 41), EmoticonParser.emoticonList.get(40));

		// Patterns are grouped by drawable, and several spellings can share one image.
		patternMap = new HashMap<>();

		addPattern(EmoticonParser.patternMap, ":-)", R.drawable.smile);
		addPattern(EmoticonParser.patternMap, "=)", R.drawable.smile);
		addPattern(EmoticonParser.patternMap, ":)", R.drawable.smile);
		addPattern(EmoticonParser.patternMap, ":]", R.drawable.smile);

		addPattern(EmoticonParser.patternMap, ":@", R.drawable.angry);

		addPattern(EmoticonParser.patternMap, ":-(", R.drawable.frown);
		addPattern(EmoticonParser.patternMap, ":(", R.drawable.frown);
		addPattern(EmoticonParser.patternMap, ":[", R.drawable.frown);
		addPattern(EmoticonParser.patternMap, "=(", R.drawable.frown);

		addPattern(EmoticonParser.patternMap, ":-O", R.drawable.gasp);
		addPattern(EmoticonParser.patternMap, ":O", R.drawable.gasp);
		addPattern(EmoticonParser.patternMap, ":-o", R.drawable.gasp);
		// This pattern and ":p " end in a space, so they match only when a space follows, and
		// never inside ":oops:" or ":poop:".
		addPattern(EmoticonParser.patternMap, ":o ", R.drawable.gasp);

		addPattern(EmoticonParser.patternMap, ":-D", R.drawable.grin1);
		addPattern(EmoticonParser.patternMap, ":D", R.drawable.grin1);
		addPattern(EmoticonParser.patternMap, "=D", R.drawable.grin1);

		// ":))" has ":)" at its start. Whichever runs first, the containment rule in
		// addEmoticonSpans leaves a single laugh image over all three characters.
		addPattern(EmoticonParser.patternMap, ":))", R.drawable.lough);
		addPattern(EmoticonParser.patternMap, ":-))", R.drawable.lough);

		addPattern(EmoticonParser.patternMap, ":-P", R.drawable.tongue);
		addPattern(EmoticonParser.patternMap, ":P", R.drawable.tongue);
		addPattern(EmoticonParser.patternMap, ":-p", R.drawable.tongue);
		addPattern(EmoticonParser.patternMap, ":p ", R.drawable.tongue);
		addPattern(EmoticonParser.patternMap, "=P", R.drawable.tongue);

		addPattern(EmoticonParser.patternMap, ";-)", R.drawable.wink1);
		addPattern(EmoticonParser.patternMap, ";)", R.drawable.wink1);

		addPattern(EmoticonParser.patternMap, ":3", R.drawable.curly_lips);

		addPattern(EmoticonParser.patternMap, ":-*", R.drawable.kiss);
		addPattern(EmoticonParser.patternMap, ":*", R.drawable.kiss);

		addPattern(EmoticonParser.patternMap, ":Z", R.drawable.sleepy);
		addPattern(EmoticonParser.patternMap, ":z", R.drawable.sleepy);

		addPattern(EmoticonParser.patternMap, "8-)", R.drawable.glasses);
		addPattern(EmoticonParser.patternMap, "8)", R.drawable.glasses);
		addPattern(EmoticonParser.patternMap, "B-)", R.drawable.glasses);
		addPattern(EmoticonParser.patternMap, "B)", R.drawable.glasses);

		addPattern(EmoticonParser.patternMap, "8-|", R.drawable.sunglasses);
		addPattern(EmoticonParser.patternMap, "8|", R.drawable.sunglasses);
		addPattern(EmoticonParser.patternMap, "B-|", R.drawable.sunglasses);
		addPattern(EmoticonParser.patternMap, "B|", R.drawable.sunglasses);

		addPattern(EmoticonParser.patternMap, ">:O", R.drawable.upset1);
		addPattern(EmoticonParser.patternMap, ">:-O", R.drawable.upset1);
		addPattern(EmoticonParser.patternMap, ">:o", R.drawable.upset1);
		addPattern(EmoticonParser.patternMap, ">:-o", R.drawable.upset1);

		addPattern(EmoticonParser.patternMap, "o.O", R.drawable.confused);
		addPattern(EmoticonParser.patternMap, "O.o", R.drawable.confused);
		addPattern(EmoticonParser.patternMap, ":?", R.drawable.confused);

		addPattern(EmoticonParser.patternMap, "O:)", R.drawable.angel);
		addPattern(EmoticonParser.patternMap, "O:-)", R.drawable.angel);
		addPattern(EmoticonParser.patternMap, "o:-)", R.drawable.angel);
		addPattern(EmoticonParser.patternMap, "o:-)", R.drawable.angel);

		addPattern(EmoticonParser.patternMap, "3:)", R.drawable.devil);
		addPattern(EmoticonParser.patternMap, "3:-)", R.drawable.devil);
		addPattern(EmoticonParser.patternMap, ":X", R.drawable.devil);
		addPattern(EmoticonParser.patternMap, ":x", R.drawable.devil);

		addPattern(EmoticonParser.patternMap, ":-/", R.drawable.unsure1);
		addPattern(EmoticonParser.patternMap, ":\\", R.drawable.unsure1);
		addPattern(EmoticonParser.patternMap, ":-\\", R.drawable.unsure1);

		addPattern(EmoticonParser.patternMap, ":'(", R.drawable.cry);

		addPattern(EmoticonParser.patternMap, "<3", R.drawable.heart);

		addPattern(EmoticonParser.patternMap, "<(\")", R.drawable.penguin);
		addPattern(EmoticonParser.patternMap, "<(\u201c)", R.drawable.penguin);
		addPattern(EmoticonParser.patternMap, "<(\u201a\u00c4\u00fa)", R.drawable.penguin);

		addPattern(EmoticonParser.patternMap, ">:(", R.drawable.worried);
		addPattern(EmoticonParser.patternMap, ">:-(", R.drawable.worried);

		addPattern(EmoticonParser.patternMap, ":poop:", R.drawable.poop1);

		addPattern(EmoticonParser.patternMap, ":oops:", R.drawable.emabarassed);
		addPattern(EmoticonParser.patternMap, ":$", R.drawable.emabarassed);
		addPattern(EmoticonParser.patternMap, ":$", R.drawable.emabarassed);

		addPattern(EmoticonParser.patternMap, ":0", R.drawable.zero);

		// "::3" contains ":3" at 1 to 3, so the containment rule keeps one image for "::3" rather
		// than a curly-lips image after a stray colon.
		addPattern(EmoticonParser.patternMap, "::3", R.drawable.three);

		addPattern(EmoticonParser.patternMap, ":4", R.drawable.four);

		addPattern(EmoticonParser.patternMap, ":-h", R.drawable.wave);

		addPattern(EmoticonParser.patternMap, ":6", R.drawable.six);

		// ":8" is a prefix of ":88", as ":6" is of ":60" and ":67". In each case the longer code's
		// span covers the shorter one, so the longer image wins.
		addPattern(EmoticonParser.patternMap, ":8", R.drawable.eight);

		addPattern(EmoticonParser.patternMap, ":9", R.drawable.nine);

		addPattern(EmoticonParser.patternMap, ":12", R.drawable.twelve);

		addPattern(EmoticonParser.patternMap, ":-?", R.drawable.thinking);
		addPattern(EmoticonParser.patternMap, "(Y)", R.drawable.thumbs_up);
		addPattern(EmoticonParser.patternMap, "(y)", R.drawable.thumbs_up);

		addPattern(EmoticonParser.patternMap, ":54", R.drawable.fiftyfour);

		addPattern(EmoticonParser.patternMap, ":56", R.drawable.fiftysix);

		addPattern(EmoticonParser.patternMap, ":60", R.drawable.sixty);

		addPattern(EmoticonParser.patternMap, ":67", R.drawable.sixtyseven);

		addPattern(EmoticonParser.patternMap, ":72", R.drawable.seventytwo);

		// "=((" contains "=(" at its start, so the broken-heart image replaces the frown there by
		// the same rule.
		addPattern(EmoticonParser.patternMap, "=((", R.drawable.broken_heart);

		addPattern(EmoticonParser.patternMap, ":88", R.drawable.eightyeight);

		// Set last, but the class cannot be used until this whole block completes, so
		// addEmoticonSpans sees the factory.
		spannableFactory = Spannable.Factory.getInstance();
	}
}
