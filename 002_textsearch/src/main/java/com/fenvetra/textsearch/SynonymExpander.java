/*
 * Turns a search phrase into a query expression in which any run of words that matches a
 * configured synonym phrase becomes a union of its whole synonym group. The constructor indexes
 * each synonym phrase by its first word. expandSynonyms walks the words while tracking character
 * offsets, and takes the longest match at each word. If nothing matched, a plain query string is
 * returned instead of a FixedOrder sequence.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynonymExpander
{
	private final List<List<String>> synonyms;
	/**
	 * Maps the first word of each synonym phrase to {group index, index within group} pairs, so
	 * several phrases can share one first word.
	 */
	private final Map<String, List<int[]>> mappings = new HashMap<>();
	
	public SynonymExpander(List<List<String>> synonyms)
	{
		this.synonyms = synonyms;
		createMapping(synonyms);
	}
	private void createMapping(List<List<String>> synonyms)
	{
		int i = 0;
		for (List<String> list : synonyms)
		{
			int j = 0;
			for (String phrase : list)
			{
				String[] words = phrase.split(" ");
				List<int[]> theseMappings = mappings.get(words[0]);
				if (theseMappings == null)
				{
					theseMappings = new ArrayList<>();
					mappings.put(words[0], theseMappings);
				}
				
				int[] posArray = new int[]{i, j};
				theseMappings.add(posArray);
				j++;
			}
			i++;
		}		
	}
	public Expr expandSynonyms(String phrase, String fieldName)
	{
		// Collapsing whitespace keeps pos, which grows by each word's length plus one, equal to
		// that word's character offset in phrase.
		phrase = phrase.replaceAll("\\s+", " ");
		String[] words = phrase.split(" ");
		boolean matchedAnySynonyms = false;
		
		int bestMatchEndPos = -1;
		List<List<String>> out = new ArrayList<>();
		int pos = 0;
		for (int i = 0; i < words.length; i++)
		{
			// Skips words that start inside the last matched synonym. For "new york city" matching
			// "new york", bestMatchEndPos is 0+8-1=7, so "york" at offset 4 is skipped and "city"
			// at offset 9 is processed.
			if (pos <= bestMatchEndPos)
			{
				pos += words[i].length() + 1;
				continue;
			}
			
			String bestMatch = null;
			List<String> bestMatchSynSet = null;
			List<int[]> triggered = mappings.get(words[i]);
			if (triggered != null)
			{
				String fromHere = phrase.substring(pos);
				for (int[] posArray : triggered)
				{
					
					List<String> list = synonyms.get(posArray[0]);
					String triggeredString = list.get(posArray[1]);
					// The longest phrase starting at this offset and ending at a word's end wins. On
					// equal lengths the first one registered is kept.
					if ((fromHere + " ").startsWith(triggeredString + " ") && (bestMatch == null || triggeredString.length() > bestMatch.length()))
					{
						bestMatch = triggeredString;
						bestMatchSynSet = list;
					}
				}
			}
			if (bestMatch != null)
			{
				out.add(bestMatchSynSet);
				matchedAnySynonyms = true;
				bestMatchEndPos = pos + bestMatch.length() - 1;
			}
			else
			{
				List<String> thisWord = new ArrayList<>();
				thisWord.add(words[i]);
				out.add(thisWord);
			}
			pos += words[i].length() + 1;
		}
		if (matchedAnySynonyms)
		{
			return toFixedOrder(out, fieldName);
		}
		if (fieldName == null)
		{
			return EUtil.newExpr("qString", EUtil.ALL, EUtil.newString(phrase));
		}
		else
		{
			return EUtil.newQStringExpr(fieldName, phrase);
		}
	}
	public static Expr toFixedOrder(List<List<String>> phrase, String fieldName)
    {
    	Expr[] parts = new Expr[phrase.size()];
    	for (int i = 0; i < phrase.size(); i++)
    	{
    		List<String> thisPart = phrase.get(i);
			Expr expr;
    		if (thisPart.size() == 1)
    		{
    			expr = EUtil.newQStringExpr(fieldName, thisPart.get(0));
    		}
    		else
    		{
    			Expr[] alternativeParts = new Expr[thisPart.size()];
        		for (int j = 0; j < thisPart.size(); j++)
        		{
        			alternativeParts[j] = EUtil.newQStringExpr(fieldName, thisPart.get(j));
        		}
        		// A group with several phrases becomes a union of their query strings, and a lone
        		// word stays a single query string.
        		expr = EUtil.newExpr("qUnion", alternativeParts);
    		}
    		parts[i] = expr;
    	}
        return EUtil.newExpr("FixedOrder", parts);
    }
}
