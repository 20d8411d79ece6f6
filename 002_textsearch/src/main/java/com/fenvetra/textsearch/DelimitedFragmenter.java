/*
 * Breaks highlighter text into fragments at each occurrence of a delimiter character, on top of
 * the size-based breaks of the parent fragmenter. start records every delimiter position, and
 * isNewFragment walks through them in ascending order as tokens advance.
 */
package com.fenvetra.textsearch;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.search.highlight.SimpleFragmenter;

/**
 * Like {@link SimpleFragmenter}, but doesn't cross {@link #delimiter} boundaries.
 */
 class DelimitedFragmenter extends SimpleFragmenter {

   private OffsetAttribute offsetAtt;
   private final char delimiter;
   private List<Integer> delimiterOffsets;
   private int delimiterIndex;

   public DelimitedFragmenter(char delimiter) {
      this.delimiter = delimiter;
   }

   @Override
   public void start(String originalText, TokenStream stream) {
      offsetAtt = stream.addAttribute(OffsetAttribute.class);
      delimiterIndex = 0;
      delimiterOffsets = indexesOf(originalText, this.delimiter);
      // The parent start also runs, so its own size-based fragment tracking is reset for this
      // text.
      super.start(originalText, stream);
   }

   @Override
   public boolean isNewFragment() {
      // A token that starts after the next unconsumed delimiter opens a new fragment. Each call
      // consumes at most one delimiter.
      if (delimiterIndex < delimiterOffsets.size()
               && offsetAtt.startOffset() > delimiterOffsets.get(delimiterIndex)){
         delimiterIndex++;
         return true;
      }

      return super.isNewFragment();
   }

   private static List<Integer> indexesOf(String text, char ch){

      List<Integer> indexes = new ArrayList<>();

      int pos = 0;
      // The post-increment moves the search past the delimiter just found; for example, "a,b,"
      // with ',' yields [1, 3].
      while ((pos = text.indexOf(ch, pos)) != -1)
         indexes.add(pos++);

      return indexes;
   }

}
