/*
 * Builds a Lucene analyzer chain for one named language from a set of boolean and string switches,
 * for either indexing or querying. A single static method fills a CustomAnalyzer builder in a
 * fixed order. When querying with synonyms, it first adds a synonym graph filter. It then picks
 * the language's tokenizer and filters, and when indexing it appends a flattening filter at the
 * end. Synonyms reach their filter factory through static register and clear calls on
 * TextSearchSynonymGraphFilterFactory, so the register, add and clear steps must stay together and
 * in that order.
 */
package com.fenvetra.textsearch;

import com.fenvetra.textsearch.lucene.PunctuationTokenizerFactory;
import com.fenvetra.textsearch.lucene.WordDelimiterGraphFilterFactory;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilterFactory;
import org.apache.lucene.analysis.ar.ArabicStemFilterFactory;
import org.apache.lucene.analysis.bg.BulgarianStemFilterFactory;
import org.apache.lucene.analysis.cjk.CJKBigramFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.ckb.SoraniNormalizationFilterFactory;
import org.apache.lucene.analysis.ckb.SoraniStemFilterFactory;
import org.apache.lucene.analysis.cn.smart.HMMChineseTokenizerFactory;
import org.apache.lucene.analysis.core.DecimalDigitFilterFactory;
import org.apache.lucene.analysis.core.FlattenGraphFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.cz.CzechStemFilterFactory;
import org.apache.lucene.analysis.de.GermanLightStemFilterFactory;
import org.apache.lucene.analysis.de.GermanNormalizationFilterFactory;
import org.apache.lucene.analysis.el.GreekLowerCaseFilterFactory;
import org.apache.lucene.analysis.el.GreekStemFilterFactory;
import org.apache.lucene.analysis.en.EnglishMinimalStemFilterFactory;
import org.apache.lucene.analysis.en.EnglishPossessiveFilterFactory;
import org.apache.lucene.analysis.en.KStemFilterFactory;
import org.apache.lucene.analysis.en.PorterStemFilterFactory;
import org.apache.lucene.analysis.es.SpanishLightStemFilterFactory;
import org.apache.lucene.analysis.fa.PersianCharFilterFactory;
import org.apache.lucene.analysis.fa.PersianNormalizationFilterFactory;
import org.apache.lucene.analysis.fr.FrenchLightStemFilterFactory;
import org.apache.lucene.analysis.ga.IrishLowerCaseFilterFactory;
import org.apache.lucene.analysis.gl.GalicianStemFilterFactory;
import org.apache.lucene.analysis.hi.HindiNormalizationFilterFactory;
import org.apache.lucene.analysis.hi.HindiStemFilterFactory;
import org.apache.lucene.analysis.id.IndonesianStemFilterFactory;
import org.apache.lucene.analysis.in.IndicNormalizationFilterFactory;
import org.apache.lucene.analysis.it.ItalianLightStemFilterFactory;
import org.apache.lucene.analysis.ja.JapaneseBaseFormFilterFactory;
import org.apache.lucene.analysis.ja.JapaneseKatakanaStemFilterFactory;
import org.apache.lucene.analysis.ja.JapaneseTokenizerFactory;
import org.apache.lucene.analysis.lv.LatvianStemFilterFactory;
import org.apache.lucene.analysis.miscellaneous.StemmerOverrideFilterFactory;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilterFactory;
import org.apache.lucene.analysis.snowball.SnowballPorterFilterFactory;
import org.apache.lucene.analysis.sr.SerbianNormalizationFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.apache.lucene.analysis.th.ThaiTokenizerFactory;
import org.apache.lucene.analysis.tr.ApostropheFilterFactory;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilterFactory;

/**
 * Creates an analyzer for a specified language and set of options.
 */
public class TextSearchAnalyzerFactory {
   /**
    * Returns a new analyzer for the given language name; the forQuerying flag picks between the
    * query-time chain (with optional synonyms and an unflattened token graph) and the index-time
    * chain (no synonyms, flattened graph). An unknown language or English stemming method raises
    * IllegalArgumentException, and a null language raises NullPointerException from the string
    * switch. IOException comes from the builder calls, because each factory is created and given
    * its resources at the moment it is added.
    */
   public static Analyzer createAnalyzer(boolean forQuerying, String language, boolean ignoreCase,
                                  String stemmingMethod, boolean camelCaseMatching, boolean deleteStopWords,
                                  List<List<String>> synonyms, boolean removePunctuation) throws IOException {
      // The position increment gap of 5 is added between the values of a multi-valued field. For
      // example, with values "new york" and "big apple", "york" and "big" end up 5 extra positions
      // apart, so an exact phrase "york big" does not match across the two values.
      CustomAnalyzer.Builder builder = CustomAnalyzer.builder()
                                                     .withPositionIncrementGap(5);
      // A null method or the exact string "None" turns stemming off. Any other value turns it on,
      // but only English reads the value itself; every other language with a stemmer treats all
      // non-"None" values the same.
      boolean stemmed = stemmingMethod != null && !stemmingMethod.equals("None");

      // Synonyms are applied only on the query side, so the index never holds synonym expansions.
      // A null list adds no filter, while an empty list still adds the synonym filter.
      if (forQuerying && synonyms != null) {
         // The synonym list is handed over through static state on the factory class, because the
         // builder below creates the factory from its class and string parameters only.
         TextSearchSynonymGraphFilterFactory.registerSynonyms(synonyms);

         try {
            // The synonym filter is added before the switch adds any language filter, so it runs
            // first after the tokenizer and sees tokens before any lower-casing, stop-word removal
            // or stemming. The ignoreCase flag is passed through as "true" or "false" so that
            // matching can follow the same case rule.
            builder.addTokenFilter(TextSearchSynonymGraphFilterFactory.class,
                    "synonyms", "not used!",
                    "ignoreCase", Boolean.toString(ignoreCase));
         }
         finally {
            // Clearing in finally means the static registration lasts only for this one add call,
            // even when adding the filter throws, so a later call never picks up a stale list.
            TextSearchSynonymGraphFilterFactory.clearSynonyms();
         }
      }

      // Language names are matched exactly and case-sensitively, for example "Arabic" but not
      // "arabic". Each case sets the one tokenizer and then adds filters in the order they must
      // run. In most cases the order is camelCase splitting, then lower-casing, then stop words,
      // then stemming.
      switch (language) {
         // Arabic offers no camelCase splitting. It lower-cases when asked and then always maps
         // decimal digits through the digit filter before looking up stop words.
         case "Arabic":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            builder.addTokenFilter(DecimalDigitFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            // Arabic normalization always runs, placed after the stop-word filter and before the
            // optional stemmer, so stop words are matched against unnormalized tokens.
            builder.addTokenFilter(ArabicNormalizationFilterFactory.class);
            if (stemmed)
               builder.addTokenFilter(ArabicStemFilterFactory.class);
            break;
         // Bulgarian shows the common pattern. CamelCase splitting comes before lower-casing
         // because lower-casing first would erase the case boundaries: "XmlParser" can only be
         // split while the capital P is still there. With preserveOriginal set to 1, the unsplit
         // token is kept alongside the parts.
         case "Bulgarian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(BulgarianStemFilterFactory.class);
            break;
         // Catalan runs the elision filter directly after the tokenizer, before camelCase
         // splitting and lower-casing. The filter receives the switch key as its language name.
         case "Catalan":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(MultiLanguageElisionFilterFactory.class, "language", language);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            // Snowball stemmers are chosen by a language name string passed as a parameter; here
            // it happens to equal the switch key.
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Catalan");
            break;
         // Chinese uses its own segmenting tokenizer and adds only optional stop words. The
         // ignoreCase, camelCaseMatching and stemming arguments have no effect for this language.
         case "Chinese":
            builder.withTokenizer(HMMChineseTokenizerFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            break;
         // Japanese reduces tokens to base forms and folds character widths before the stop-word
         // lookup. It has no camelCase option.
         case "Japanese":
            builder.withTokenizer(JapaneseTokenizerFactory.class)
                   .addTokenFilter(JapaneseBaseFormFilterFactory.class)
                   .addTokenFilter(CJKWidthFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            // The katakana stemmer is added whether or not stemming was requested. Lower-casing
            // comes last here, after stop words, so stop-word matching sees the tokens before case
            // folding.
            builder.addTokenFilter(JapaneseKatakanaStemFilterFactory.class);
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            break;
         // Korean uses the standard tokenizer plus width folding, and offers no camelCase
         // splitting or stemming.
         case "Korean":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(CJKWidthFilterFactory.class);
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            // Bigrams are formed after lower-casing and before stop-word removal, so the stop-word
            // filter is applied to the bigram tokens rather than the single characters.
            builder.addTokenFilter(CJKBigramFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            break;
         // The central Kurdish case normalizes Sorani text right after tokenizing, before
         // camelCase splitting. Digit folding always follows lower-casing, and the Sorani stemmer
         // is used when stemming is on.
         case "KurdishCentral":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(SoraniNormalizationFilterFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            builder.addTokenFilter(DecimalDigitFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SoraniStemFilterFactory.class);
            break;
         case "Czech":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(CzechStemFilterFactory.class);
            break;
         case "Danish":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Danish");
            break;
         // German always applies its normalization filter after stop words, whether or not
         // stemming is on. The light stemmer then runs on the normalized tokens.
         case "German":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            builder.addTokenFilter(GermanNormalizationFilterFactory.class);
            if (stemmed)
               builder.addTokenFilter(GermanLightStemFilterFactory.class);
            break;
         // Greek swaps the generic lower-case filter for the Greek-specific one under ignoreCase,
         // and its stemmer runs on the result.
         case "Greek":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(GreekLowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(GreekStemFilterFactory.class);
            break;
         // English is the only language whose stemming method string is checked value by value,
         // and the only one whose tokenizer depends on removePunctuation.
         case "English":
            // removePunctuation true selects the standard tokenizer; false selects the package's
            // own punctuation tokenizer.
            builder.withTokenizer(removePunctuation ? StandardTokenizerFactory.class : PunctuationTokenizerFactory.class);
            // The possessive filter is added only when stemming is on, and it comes before
            // camelCase splitting and lower-casing.
            if (stemmed)
               builder.addTokenFilter(EnglishPossessiveFilterFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed) {
               // requireNonNull cannot fail here, because stemmed is true only when stemmingMethod
               // is non-null.
               switch (Objects.requireNonNull(stemmingMethod)) {
                  // "Kstem" and "Automatic" both map to KStem; "Porter" maps to the Porter
                  // stemmer; "Light" and "SStemmer" both map to the minimal English stemmer.
                  case "Kstem":
                  case "Automatic":
                     builder.addTokenFilter(KStemFilterFactory.class);
                     break;
                  case "Porter":
                     builder.addTokenFilter(PorterStemFilterFactory.class);
                     break;
                  case "Light":
                  case "SStemmer":
                     builder.addTokenFilter(EnglishMinimalStemFilterFactory.class);
                     break;
                  default:
                     // This is reached only for English with stemming on. Any other language
                     // accepts any method string, for example "Porter" for French simply enables
                     // the French light stemmer.
                     throw new IllegalArgumentException("Unknown stemming method " + stemmingMethod);
               }
            }
            break;
         case "Spanish":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SpanishLightStemFilterFactory.class);
            break;
         // Basque follows the common pattern and uses the Snowball stemmer named "Basque".
         case "Basque":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Basque");
            break;
         // Persian is the only case with a char filter, which rewrites characters before the
         // tokenizer runs. Persian offers no camelCase splitting and no stemmer, so stemmingMethod
         // is ignored.
         case "Persian":
            builder.addCharFilter(PersianCharFilterFactory.class)
                   .withTokenizer(StandardTokenizerFactory.class);
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            // Digit folding, then Arabic normalization, then Persian normalization always run
            // before stop words. This differs from Arabic, where normalization comes after stop
            // words.
            builder.addTokenFilter(DecimalDigitFilterFactory.class)
                   .addTokenFilter(ArabicNormalizationFilterFactory.class)
                   .addTokenFilter(PersianNormalizationFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            break;
         case "Finnish":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Finnish");
            break;
         // French, like Catalan and Italian, strips elisions straight after tokenizing, then
         // optionally splits camelCase, lower-cases, removes stop words and applies the light
         // stemmer.
         case "French":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(MultiLanguageElisionFilterFactory.class, "language", language);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(FrenchLightStemFilterFactory.class);
            break;
         // Irish is the only language that may run the stop-word filter twice. The first pass
         // comes before elision and the second after lower-casing.
         case "GaelicIrish":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language + "Hyphenations");
            // Elision here is unconditional and comes after the first stop pass but before
            // lower-casing.
            builder.addTokenFilter(MultiLanguageElisionFilterFactory.class, "language", language);
            if (ignoreCase)
               builder.addTokenFilter(IrishLowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Irish");
            break;
         case "Galician":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(GalicianStemFilterFactory.class);
            break;
         // Hindi always folds digits, then applies Indic and then Hindi normalization after the
         // optional lower-casing, so stop words and the stemmer both see normalized text.
         case "Hindi":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            builder.addTokenFilter(DecimalDigitFilterFactory.class)
                   .addTokenFilter(IndicNormalizationFilterFactory.class)
                   .addTokenFilter(HindiNormalizationFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(HindiStemFilterFactory.class);
            break;
         case "Hungarian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Hungarian");
            break;
         // Armenian follows the common pattern with the Snowball stemmer named "Armenian".
         case "Armenian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Armenian");
            break;
         case "Indonesian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(IndonesianStemFilterFactory.class);
            break;
         case "Italian":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(MultiLanguageElisionFilterFactory.class, "language", language);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(ItalianLightStemFilterFactory.class);
            break;
         case "Lithuanian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Lithuanian");
            break;
         case "Latvian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(LatvianStemFilterFactory.class);
            break;
         // Dutch follows the common pattern up to stemming.
         case "Dutch":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            // With stemming on, Dutch adds two filters: the stemmer override filter first, then
            // the Snowball "Dutch" stemmer. This is the only case where stemming adds more than
            // one filter.
            if (stemmed) {
               builder.addTokenFilter(StemmerOverrideFilterFactory.class);
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Dutch");
            }
            break;
         // Norwegian follows the common pattern with the Snowball stemmer named "Norwegian".
         case "Norwegian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Norwegian");
            break;
         case "Portuguese":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(PortugueseLightStemFilterFactory.class);
            break;
         case "Romanian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Romanian");
            break;
         case "Russian":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Russian");
            break;
         // Serbian normalizes straight after tokenizing and has no stemmer, so stemmingMethod is
         // ignored.
         case "Serbian":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(SerbianNormalizationFilterFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            break;
         case "Swedish":
            builder.withTokenizer(StandardTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Swedish");
            break;
         // Thai uses its own word tokenizer and always folds digits after lower-casing. There is
         // no Thai stemmer.
         case "Thai":
            builder.withTokenizer(ThaiTokenizerFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            if (ignoreCase)
               builder.addTokenFilter(LowerCaseFilterFactory.class);
            builder.addTokenFilter(DecimalDigitFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            break;
         // Turkish always applies the apostrophe filter straight after tokenizing, before
         // camelCase splitting.
         case "Turkish":
            builder.withTokenizer(StandardTokenizerFactory.class)
                   .addTokenFilter(ApostropheFilterFactory.class);
            if (camelCaseMatching)
               builder.addTokenFilter(WordDelimiterGraphFilterFactory.class, "camelCase", "1", "preserveOriginal", "1");
            // Turkish uses its own lower-case filter under ignoreCase; the Snowball "Turkish"
            // stemmer then runs on its output.
            if (ignoreCase)
               builder.addTokenFilter(TurkishLowerCaseFilterFactory.class);
            if (deleteStopWords)
               builder.addTokenFilter(MultiLanguageStopWordFilterFactory.class, "language", language);
            if (stemmed)
               builder.addTokenFilter(SnowballPorterFilterFactory.class, "language", "Turkish");
            break;
         default:
            // Any language string not listed above ends the build here. Any synonym registration
            // has already been cleared by the finally block.
            throw new IllegalArgumentException("TextSearchAnalyzerFactory: Unsupported language: " + language);
      }

      // Only the index-time chain is flattened. The query-time chain keeps the token graph that
      // the synonym and camelCase filters can produce, so the graph reaches whatever builds the
      // query.
      if (!forQuerying)
         builder.addTokenFilter(FlattenGraphFilterFactory.class);  // this prepares the results for storing in the index instead of being processed on the fly for a query

      // Each call builds a fresh analyzer from the filters collected above; nothing is cached
      // between calls.
      return builder.build();
   }
}
