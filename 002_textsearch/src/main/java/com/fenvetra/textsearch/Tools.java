/*
 * Stems words by chaining a Lucene stemming filter onto a small token stream that emits the given
 * words one per token in order. Results come back at the same positions as the input words.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.EnglishMinimalStemFilter;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class Tools {
	
	public static String wordStem(String word, String method) {
		return wordStem(new String[] { word }, method)[0];
	}
	public static String[] wordStem(String[] words, String method) {
        TokenFilter filter = null;
        try (TokenStream ts = new ListTokenStream(Arrays.asList(words))) {
            filter = createStemmingTokenFilter(method, ts);
            CharTermAttribute charTermAttribute = filter.getAttribute(CharTermAttribute.class);
            String[] ret = new String[words.length];
            // Reset must come before incrementToken; it also creates the iterator in
            // ListTokenStream, which incrementToken uses.
            filter.reset();
            for (int i = 0; i < words.length; i++) {
            	// Each word must yield exactly one output token; if the filter runs out early, a
            	// RuntimeException is thrown.
            	if (!filter.incrementToken()) {
            		throw new RuntimeException();
            	}
            	ret[i] = charTermAttribute.toString();
            }
            return ret;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
        	// Closing the filter also closes the stream it wraps.
        	if (filter != null) {
	            try {
	                filter.close();
	            } catch (IOException ignore) {}
        	}
        }
    }
	
    private static TokenFilter createStemmingTokenFilter(String method, TokenStream ts) {
        // Matching ignores case, so "Porter" selects PorterStemFilter. "minimal" and "s-stemmer"
        // are aliases for the same filter, a null method fails with the given message, and any
        // other name raises MessageException with the method as its argument.
        switch (Objects.requireNonNull(method, "Stemming method must not be null").toLowerCase()) {
            case "kstem":
                return new KStemFilter(ts);
            case "porter":
                return new PorterStemFilter(ts);
                
            case "minimal":
            case "s-stemmer":
                return new EnglishMinimalStemFilter(ts);
            default:
            	throw new MessageException("TextSearch`TSWordStem", "invm", method);
        }
    }
    
    /**
     * Emits each string from the source as one term, with no offsets or position data set beyond
     * the defaults.
     */
    private static class ListTokenStream extends TokenStream {
        
        private final Iterable<String> source;
        private final CharTermAttribute charTermAttribute;
        private Iterator<String> it;
        
        public ListTokenStream(Iterable<String> source) {
			this.source = source;
			this.charTermAttribute = addAttribute(CharTermAttribute.class);
		}
        
        @Override
        public void reset() throws IOException {
        	super.reset();
        	this.it = source.iterator();
        }
        
		@Override
		public boolean incrementToken() {
			if (!this.it.hasNext()) {
				return false;
			}
			// Clearing first stops text from piling up in the term: without it, "run" followed by
			// "cats" would give "runcats".
			clearAttributes();
			this.charTermAttribute.append(this.it.next());
			return true;
		}
    	
    }
    
}
