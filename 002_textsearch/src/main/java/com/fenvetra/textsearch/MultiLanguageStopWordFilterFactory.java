/*
 * Builds a token filter factory that removes the stop words of one language, chosen by name from a
 * configuration map. The constructor reads the single 'language' argument, rejects any other
 * argument, and picks a stop word set once, mostly the default set of the matching bundled
 * language analyzer. Each create call then wraps an incoming token stream in a StopFilter over
 * that same set.
 */
package com.fenvetra.textsearch;

import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.ckb.SoraniAnalyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ga.IrishAnalyzer;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.lt.LithuanianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for a {@link StopFilter} built at startup with a provided language name.
 * It uses a stop word list associated with the language name
 * by a built-in analyzer for that language.
 */
public class MultiLanguageStopWordFilterFactory extends TokenFilterFactory {

	/**
	 * Chosen once in the constructor on every path that does not throw, then read by each create
	 * call.
	 */
	private final CharArraySet stopWords;

	/**
	 * Create a MultiLanguageStopWordFilterFactory. Args:
	 * <ul>
	 * <li>'language': the language name, e.g. "English"</li>
	 * </ul>
	 * @throws IllegalArgumentException if other parameters are given
	 * @throws RuntimeException if the language is unknown
	 */
	public MultiLanguageStopWordFilterFactory(Map<String, String> args) {
		super(args);
		// get takes the 'language' entry out of args as it reads it, so the emptiness test below
		// sees only leftover keys; if the key is absent this is null.
		String language = get(args, "language");
		// Any leftover key, such as a misspelt parameter name, fails here before a language is
		// looked up.
		if (!args.isEmpty()) {
			throw new IllegalArgumentException("Unknown parameters: " + args);
		}
		// Names match exactly and case-sensitively: 'English' works but 'english' reaches the
		// default branch. A null language, left by a missing argument, makes this string switch
		// throw NullPointerException instead.
		switch (language) {
			case "Arabic":
				stopWords=ArabicAnalyzer.getDefaultStopSet();
				break;
			case "Bulgarian":
				stopWords=BulgarianAnalyzer.getDefaultStopSet();
				break;
			case "Catalan":
				stopWords=CatalanAnalyzer.getDefaultStopSet();
				break;
			case "Chinese":
				stopWords=SmartChineseAnalyzer.getDefaultStopSet();
				break;
			case "Japanese":
				stopWords=JapaneseAnalyzer.getDefaultStopSet();
				break;
			// Korean takes the stop set of CJKAnalyzer, while Chinese and Japanese use their own
			// analyzers' sets.
			case "Korean":
				stopWords=CJKAnalyzer.getDefaultStopSet();
				break;
			// The key 'KurdishCentral' differs from the analyzer's name, so callers must use the
			// key as written here.
			case "KurdishCentral":
				stopWords=SoraniAnalyzer.getDefaultStopSet();
				break;
			case "Czech":
				stopWords=CzechAnalyzer.getDefaultStopSet();
				break;
			case "Danish":
				stopWords=DanishAnalyzer.getDefaultStopSet();
				break;
			case "German":
				stopWords=GermanAnalyzer.getDefaultStopSet();
				break;
			case "Greek":
				stopWords=GreekAnalyzer.getDefaultStopSet();
				break;
			case "English":
				stopWords=EnglishAnalyzer.getDefaultStopSet();
				break;
			case "Spanish":
				stopWords=SpanishAnalyzer.getDefaultStopSet();
				break;
			case "Basque":
				stopWords=BasqueAnalyzer.getDefaultStopSet();
				break;
			case "Persian":
				stopWords=PersianAnalyzer.getDefaultStopSet();
				break;
			case "Finnish":
				stopWords=FinnishAnalyzer.getDefaultStopSet();
				break;
			case "French":
				stopWords=FrenchAnalyzer.getDefaultStopSet();
				break;
			case "GaelicIrish":
				stopWords=IrishAnalyzer.getDefaultStopSet();
				break;
			case "GaelicIrishHyphenations":
				// A fixed three-word set built here instead of taken from an analyzer; the true
				// argument makes matching ignore case, so a token 'H' is removed as well as 'h'.
				// Each factory built with this key gets its own set.
				stopWords=new CharArraySet(Arrays.asList("h","n","t"), true);
				break;
			case "Galician":
				stopWords=GalicianAnalyzer.getDefaultStopSet();
				break;
			case "Hindi":
				stopWords=HindiAnalyzer.getDefaultStopSet();
				break;
			case "Hungarian":
				stopWords=HungarianAnalyzer.getDefaultStopSet();
				break;
			case "Armenian":
				stopWords=ArmenianAnalyzer.getDefaultStopSet();
				break;
			case "Indonesian":
				stopWords=IndonesianAnalyzer.getDefaultStopSet();
				break;
			case "Italian":
				stopWords=ItalianAnalyzer.getDefaultStopSet();
				break;
			case "Lithuanian":
				stopWords=LithuanianAnalyzer.getDefaultStopSet();
				break;
			case "Latvian":
				stopWords=LatvianAnalyzer.getDefaultStopSet();
				break;
			case "Dutch":
				stopWords=DutchAnalyzer.getDefaultStopSet();
				break;
			case "Norwegian":
				stopWords=NorwegianAnalyzer.getDefaultStopSet();
				break;
			case "Portuguese":
				stopWords=PortugueseAnalyzer.getDefaultStopSet();
				break;
			case "Romanian":
				stopWords=RomanianAnalyzer.getDefaultStopSet();
				break;
			case "Russian":
				stopWords=RussianAnalyzer.getDefaultStopSet();
				break;
			case "Swedish":
				stopWords=SwedishAnalyzer.getDefaultStopSet();
				break;
			case "Thai":
				stopWords=ThaiAnalyzer.getDefaultStopSet();
				break;
			case "Turkish":
				stopWords=TurkishAnalyzer.getDefaultStopSet();
				break;
			// Any other name fails when the factory is built, so a bad configuration surfaces
			// before any text is analysed.
			default:
				throw new RuntimeException("Unknown language "+language);
		}
	}

	/**
	 * Each call wraps the given stream in a fresh StopFilter over the set chosen at construction;
	 * nothing is rebuilt per stream.
	 */
	@Override
	public TokenStream create(TokenStream input) {
		return new StopFilter(input, stopWords);
	}
}
