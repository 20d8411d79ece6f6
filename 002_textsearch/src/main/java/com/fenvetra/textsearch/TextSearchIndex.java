/*
 * Keeps a Lucene full-text index in a directory and links it to Wolfram Language expressions
 * (Expr) passed in through the jlink classes. Instances are shared per path through a
 * weak-reference registry. Opening one reads indexMetadata.wl for the schema synonyms, query
 * replacements, ranking model and id field, then attaches any subindices. Documents go in either
 * as column batches (send*ValuesToJava fills per-field arrays in fieldLookup, then addDocuments
 * builds one Document per row) or one at a time through addDocument. Writes set needsCommit and
 * are committed by finalizeWrites, which is called directly, by a postponed timer, or before reads
 * such as searches, counts and term listings take a searcher. String or Expr queries are parsed,
 * rewritten, boosted and filtered, then wrapped with the acquired searcher in a SearchResult that
 * owns it.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.LoopbackLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.jlink.StdLink;
import org.apache.lucene.store.HardlinkCopyDirectoryWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.lucene87.Lucene87Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.expressions.Expression;
import org.apache.lucene.expressions.SimpleBindings;
import org.apache.lucene.expressions.js.JavascriptCompiler;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.ConstValueSource;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.spell.WordBreakSpellChecker;
import org.apache.lucene.search.suggest.document.Completion84PostingsFormat;
import org.apache.lucene.search.suggest.document.CompletionQuery;
import org.apache.lucene.search.suggest.document.FuzzyCompletionQuery;
import org.apache.lucene.search.suggest.document.PrefixCompletionQuery;
import org.apache.lucene.search.suggest.document.SuggestIndexSearcher;
import org.apache.lucene.search.suggest.document.TopSuggestDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.QueryBuilder;
import org.apache.lucene.util.Version;

/**
 * An index.
 *
 * <br>
 * To fill an index, supply each field's data as separate Expressions:
 *
 * <pre>
 * idx.sendStringValuesToJava(String fieldName, Expr[] fieldValues);
 * // repeat for each field (or use the Long/Double/Expr/GeoPoints variants)
 * idx.addDocuments(); // add this batch of data to the index
 * </pre>
 *
 * *OR* add single documents with addDocument().
 *
 * <br>
 * and then use search(), for example:
 *
 * <pre>
 * idx.search("hello");
 * </pre>
 */

public class TextSearchIndex implements Closeable {
   
   /**
    * Model used by ensureSimilarity when neither the metadata "Method" entry nor setRankingModel
    * has supplied one; "BM25" maps to BM25Similarity.
    */
   private static final String DEFAULT_SIMILARITY = "BM25";

   /**
    * enumerates the currently existing local index instances.
    */
   private static final Map<Path, WeakReference<TextSearchIndex>>
		 instances = new HashMap<>();

   /**
    * Lock factory shared by every directory opened after it is set; null means ensureLockFactory
    * has not chosen one yet, or setLockingMethod has just reset it.
    */
   private static LockFactory lockFactory;
   /**
    * Name chosen through setLockingMethod; null selects Lucene's FSLockFactory default, otherwise
    * it must be one of "Native", "Simple", "NoLock" or "SingleInstance".
    */
   private static String lockingMethod;

   // won't change for this index during its lifetime.
   private Path directoryPath;

   /**
    * Rules read from indexMetadata.wl, keyed by option name; the Expr constructor leaves it empty,
    * and getMetadataValue returns null for any key that is absent.
    */
   private final Map<String, Expr> metadata;

   /**
    * Set at once by the Expr constructor; otherwise loaded on first use by getSchema under
    * schemaCreationMonitor, so read it through getSchema.
    */
   private Schema schema;

   /**
    * Replaced by addSubIndex with the combined index it returns, so callers take it fresh on each
    * use and keep no copy across calls.
    */
   LuceneIndex luceneIndex;

   /**
    * Ranking model name from the metadata "Method" entry or setRankingModel; ensureSimilarity
    * turns it into the Similarity and stores "BM25" here when it is still null.
    */
   private String rankingModel;

   /**
    * Column buffer for batch indexing: addFields creates one entry per field with null values,
    * each send*ValuesToJava call replaces that field's array, and addDocuments reads position i of
    * every array to build document i.
    */
   private final Map<String, FieldWithValues> fieldLookup = new HashMap<>();
   // if there is an "Id" field, keep a record of which have been inserted so
   // far, to prevent re-inserting them.

   private final Set<Object> idsInserted = new HashSet<>();
   /**
    * Becomes true once fields.wl exists on open or addDocuments runs; after that setRankingModel
    * only accepts the model already in use.
    */
   private boolean indexingDoneOrInProgress;
   /**
    * Created once by ensureSimilarity and shared by the writer config and every searcher the
    * factory makes, so indexing and scoring use the same model.
    */
   private Similarity similarity;

   /**
    * Directories already part of this index, the main one plus each subindex; addSubIndex uses it
    * to skip repeats and getLastModifiedDate scans it.
    */
   private final Set<Path> paths = new HashSet<>();


   /**
    * Pairs a field definition with its current column of prepared values; values stays null until
    * a send call fills it and is replaced whole on each later call.
    */
   private static class FieldWithValues {
      public final FieldDefinition field;
      public Object[] values;

      FieldWithValues(FieldDefinition field, Object[] values) {
	 this.field = field;
	 this.values = values;
      }
   }

   /**
    * Returns true for values that are skipped when indexing: any non-symbol whose head is Missing,
    * such as Missing["NotAvailable"], and the symbols Null and None. A plain string is not a
    * symbol and its head is not Missing, so it gives false. The prepare* methods turn such values
    * into null, which addValue then skips.
    */
   private static boolean ignoredValue(Expr elem) throws ExprFormatException {
      if (!elem.symbolQ()) {
	      return elem.head().asString().equals("Missing");
      }
      String symbol = elem.asString();
      return symbol.equals("Null") || symbol.equals("None");
   }


   /**
    * returns the shared instance for the index at the given path, opening it
    * if needed.
    */
   public static TextSearchIndex of(String pathString) throws IOException, ExprFormatException {
      // Goes through the Path overload so both entry points share one registry entry for the same
      // Path.
      return of(Paths.get(pathString));
   }
   /**
    * Synchronized on the class, which guards instances. A live instance is reused; a missing entry
    * or one whose referent has been collected leads to a fresh open. Keys are compared as Path
    * objects, so a relative and an absolute spelling of one directory give two separate instances.
    */
   public static synchronized TextSearchIndex of(Path path)
       throws IOException, ExprFormatException {
      WeakReference<TextSearchIndex>
	    ref = instances.get(path);
      TextSearchIndex idx = ref == null ? null : ref.get();
      if (idx == null) {
	 idx = new TextSearchIndex(path);
	 instances.put(path, new WeakReference<>(idx));
      }
      return idx;
   }

   /**
    * The registry entry is removed under the class lock and the index is closed after the lock is
    * released, so the class lock is not held while Lucene closes files. close() then tries the
    * removal again, which does nothing because the entry is already gone.
    */
   public static void close(String dir) throws IOException {
      Path path = Paths.get(dir);
      WeakReference<TextSearchIndex> ref;
      // instances is guarded by the class lock, as in of().
      synchronized (TextSearchIndex.class) {
	 ref = instances.remove(path);
      }
      if (ref != null) {
	 TextSearchIndex idx = ref.get();
	 if(idx != null) {
	    idx.close();
	 }
      }
   }

   /**
    * The schema is loaded once indexMetadata.wl is parsed, as its fields take the synonyms from it.
    */
   private TextSearchIndex(Path path)
       throws IOException, ExprFormatException {
      // Opening the directory first also fixes the lock factory, which then applies to this index
      // and its subindices alike.
      FSDirectory dir = openDirectory(path);
      directoryPath = path;
      paths.add(path);

      // Every searcher the index builds gets the shared similarity; ensureSimilarity creates it on
      // first use, falling back to BM25 when no model is known yet.
      SearcherFactory searcherFactory = new SearcherFactory() {
         @Override
         public IndexSearcher newSearcher(IndexReader reader, IndexReader previousReader) {
            IndexSearcher searcher = new IndexSearcher(reader);
            ensureSimilarity();
            searcher.setSimilarity(similarity);
            return searcher;
         }
      };
      // The writer config is passed as a method reference, so it is built only when a writer is
      // needed, after rankingModel may have been read from metadata.
      luceneIndex = new DirectoryLuceneIndex(searcherFactory, dir, this::createIndexWriterConfig);

      // initialize metadata/config stuff
      metadata = EUtil.rulesToMap(WLParser.parse(directoryPath.resolve("indexMetadata.wl")));
      // The schema is loaded now, after metadata, because its field definitions take the Synonyms
      // entry from that metadata.
      getSchema();
      // Replacements is a list of rules from regex text to replacement text; each pattern is
      // compiled once here and applyReplacements runs them in order on string queries. A non-rule
      // element throws, and an absent or non-list value means no replacements.
      Expr replacementsExpr = getMetadataValue("Replacements");
      if (replacementsExpr != null && replacementsExpr.listQ()) {
         queryReplacements = new ArrayList<>(replacementsExpr.length());
         for (Expr rep : replacementsExpr) {
            if (!rep.head().equals(EUtil.RULE)) {
               throw new IllegalArgumentException("expected rule, got " + rep);
            }
            queryReplacements.add(new QueryReplacement(
                  Pattern.compile(rep.part(1).asString()),
                  rep.part(2).asString()
            ));
         }
      } else {
         queryReplacements = Collections.emptyList();
      }

      /* if fields.wl is missing, we never got around to setting the schema
       * (i.e. it was never indexed). We can return straight away without
       * trying to read subindices
       */
      if (!Files.exists(path.resolve("fields.wl"))) {
	 return;
      }

      // An index that already has fields.wl has been indexed before, so its ranking model is
      // locked from here on.
      indexingDoneOrInProgress = true;

      // The stored "Method" entry restores the ranking model used when the index was built, so
      // searches score with the same similarity.
      Expr val = getMetadataValue("Method");
      if (val != null) {
	 rankingModel = val.asString();
      }

      // initialize subindices
      Path subIndicesPath = path.resolve("subindices");
      // Without a subindices directory there is nothing more to attach.
      if (!Files.isDirectory(subIndicesPath)) {
	 return;
      }
      // Each entry of subindices is attached in turn; a failing one is reported through
      // BadIndexException and the rest are still added. The try closes the directory listing
      // stream.
      try (Stream<Path> subIndices = Files.list(subIndicesPath)) {
	 subIndices.forEach((p) -> {
	    try {
	       addSubIndex(p);
	    } catch (IOException e) {
	       new BadIndexException(e, p).sendToMathematica();
	    }
	 });
      }
   }

   /**
    * All directories are opened with the one shared lock factory, which ensureLockFactory picks
    * before the first open.
    */
   private static FSDirectory openDirectory(Path path) throws IOException {
      ensureLockFactory();
      LuceneDebug.log("index in " + path);
      return FSDirectory.open(path, lockFactory);
   }

   /**
    * Synchronized and static, so the factory is chosen once for all indices. An unknown name
    * throws IllegalArgumentException and leaves lockFactory null, so the next open tries the same
    * name again and fails the same way.
    */
   private synchronized static void ensureLockFactory() {
      if (lockFactory != null) return;
      if (lockingMethod == null) {
         lockFactory = FSLockFactory.getDefault();
         return;
      }
      switch (lockingMethod) {
      case "Native":
         lockFactory = NativeFSLockFactory.INSTANCE;
      break;
      case "Simple":
         lockFactory = SimpleFSLockFactory.INSTANCE;
      break;
      case "NoLock":
         lockFactory = NoLockFactory.INSTANCE;
      break;
      case "SingleInstance":
         lockFactory = new SingleInstanceLockFactory();
      break;
      default:
         throw new IllegalArgumentException("unknown locking method " + lockingMethod);
      }
   }

   /**
    * The factory is dropped and rebuilt at once, so an unknown name fails here instead of at the
    * next open; directories opened earlier keep the factory they were opened with.
    */
   public static synchronized void setLockingMethod(String lockingMethod) {
      TextSearchIndex.lockingMethod = lockingMethod;
      lockFactory = null;
      ensureLockFactory();
   }

   /**
    * Returns null for an absent entry or a symbol such as None; otherwise each element is one
    * synonym group turned into a list of strings, so {{"car","auto"},{"tv","television"}} gives
    * [[car, auto], [tv, television]].
    */
   static List<List<String>> parseSynonyms(Expr expr) throws ExprFormatException {
      if (expr==null || expr.symbolQ()) {
	 return null;
      }
      List<List<String>> synonyms = new ArrayList<>();
      for (Expr entry : expr) {
	 List<String> set = new ArrayList<>();
	 for (Expr e : entry) {
	    set.add(e.asString());
	 }
	 synonyms.add(set);
      }
      return synonyms;
   }

   /**
    * Returns null when the key is not in indexMetadata.wl.
    */
   public Expr getMetadataValue(String key) {
      return metadata.get(key);
   }

   // =====================
   // construction stuff
   // ================

   TextSearchIndex(Expr... fields) throws IOException {
      // This constructor reads no metadata file: the schema comes only from the given field
      // expressions, and no query replacements apply.
      schema = new Schema();
      schema.addFields(fields);
      metadata = Collections.emptyMap();
      queryReplacements = Collections.emptyList();
   }

   /**
    * Hands a freshly built config, carrying the schema analyzer, similarity and codec, to the
    * Lucene index so the empty index gets the same settings as a normal writer.
    */
   public void createEmpty() throws IOException {
      luceneIndex.createEmpty(createIndexWriterConfig());
   }

   /**
    * The analyzer comes from the schema, which getSchema loads if needed; the similarity is set
    * only once a ranking model is known, otherwise Lucene's own default stays in the config.
    */
   private IndexWriterConfig createIndexWriterConfig() {
      IndexWriterConfig config = new IndexWriterConfig(getSchema().getIndexAnalyzer());
      if (rankingModel != null) {
         ensureSimilarity();
         config.setSimilarity(similarity);
      }

      // Fields whose names end in "-$completion$" are stored with the completion postings format,
      // which searchCompletionPrefix needs to run suggest queries on them; every other field keeps
      // the Lucene87 default format.
      config.setCodec(new Lucene87Codec() {
         private final PostingsFormat postingsFormat = new Completion84PostingsFormat();

         @Override
         public PostingsFormat getPostingsFormatForField(String field) {
            return field.endsWith("-$completion$") ?
                  postingsFormat :
                  super.getPostingsFormatForField(field);
         }
      });
      // Closing the writer commits what is pending, so changes are not lost if the index is closed
      // before finalizeWrites runs.
      config.setCommitOnClose(true);
      return config;
   }

   /**
    * Runs once; a null model becomes "BM25" and is stored back, so setRankingModel later compares
    * against "BM25". An unknown name throws RuntimeException and leaves similarity null.
    */
   private void ensureSimilarity() {
      if (similarity != null) return;
      if (rankingModel == null) {
         rankingModel = DEFAULT_SIMILARITY;
      }
      switch (rankingModel) {
         case "BM25":
            similarity = new BM25Similarity();
            break;
         case "TFIDF":
            similarity = new ClassicSimilarity();
            break;
         default:
            throw new RuntimeException("unknown similarity " + rankingModel);
      }
   }

   /**
    * Each field expression is parsed with the schema's synonyms and registered in the schema. The
    * buffer entry uses the definition the schema holds under that name and starts with null
    * values. Adding a name again replaces its buffer entry.
    */
   public void addFields(Expr[] f)
       throws ExprFormatException, IOException {
      for (Expr field : f) {
	       FieldDefinition fieldDef = FieldDefinition.create(field, getSchema().getSynonyms());

         getSchema().addField(fieldDef);

         FieldWithValues fieldWithValues = new FieldWithValues(getSchema().getFieldDefinition(fieldDef.getName()), null);
         fieldLookup.put(fieldDef.getName(), fieldWithValues);
      }
   }

   /**
    * Kept as an alias of addFields.
    */
   @Deprecated
   public void setFields(Expr[] f) throws ExprFormatException, IOException {
     addFields(f);
   }

   // ======================
   // getting fields/documents
   // =======================

   public void sendStringValuesToJava(String fieldName, Expr[] exprs) {
      // A value that cannot be read as a string is reported to the kernel with the field name and
      // the value, and its slot stays null, so that document simply gets no value for this field.
      // The field must have been registered through addFields first.
      Object[] arr = new Object[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         Expr expr = exprs[i];
         try {
            arr[i] = prepareStringValue(expr);
         } catch (ExprFormatException e) {
            new MessageException(e, "CreateSearchIndex", "invval", fieldName, expr.toString()).sendToMathematica();
         }
      }
      FieldWithValues fieldWithValues = fieldLookup.get(fieldName);
      fieldWithValues.values = arr;
   }

   /**
    * Turns one cell into null (ignored), a String[] with null for ignored elements, or a single
    * String; for example {"a", Missing[]} becomes ["a", null].
    */
   private static Object prepareStringValue(Expr elem) throws ExprFormatException {
      if (ignoredValue(elem)) return null;
      if (elem.listQ()) {
         String[] list = new String[elem.length()];
         for (int j = 0; j < elem.length(); j++) {
            Expr innerElem = elem.part(j + 1);
            list[j] = ignoredValue(innerElem) ? null : innerElem.asString();
         }
         return list;
      }
      return elem.asString();
   }

   /**
    * Unlike the string variant, a value that cannot be read as an integer throws and aborts the
    * whole column.
    */
   public void sendLongValuesToJava(String fieldName, Expr[] exprs) throws ExprFormatException {
      Object[] arr = new Object[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         arr[i] = prepareLongValue(exprs[i]);
      }
      FieldWithValues fieldWithValues = fieldLookup.get(fieldName);
      fieldWithValues.values = arr;
   }

   /**
    * Same shape as prepareStringValue with Long elements, so {3, None} becomes [3, null].
    */
   private static Object prepareLongValue(Expr elem) throws ExprFormatException {
      if (ignoredValue(elem)) return null;
      if (elem.listQ()) {
         Long[] list = new Long[elem.length()];
         for (int j = 0; j < elem.length(); j++) {
            Expr innerElem = elem.part(j + 1);
            list[j] = ignoredValue(innerElem) ? null : innerElem.asLong();
         }
         return list;
      }
      return elem.asLong();
   }

   /**
    * Same as the long variant, but values are read with asDouble.
    */
   public void sendDoubleValuesToJava(String fieldName, Expr[] exprs) throws ExprFormatException {
      Object[] arr = new Object[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         arr[i] = prepareDoubleValue(exprs[i]);
      }
      FieldWithValues fieldWithValues = fieldLookup.get(fieldName);
      fieldWithValues.values = arr;
   }

   /**
    * Same shape with Double elements; {1.5, Null} becomes [1.5, null].
    */
   private static Object prepareDoubleValue(Expr elem) throws ExprFormatException {
      if (ignoredValue(elem)) return null;
      if (elem.listQ()) {
         Double[] list = new Double[elem.length()];
         for (int j = 0; j < elem.length(); j++) {
            Expr innerElem = elem.part(j + 1);
            list[j] = ignoredValue(innerElem) ? null : innerElem.asDouble();
         }
         return list;
      }
      return elem.asDouble();
   }


   /**
    * Column variant whose values may name files whose contents are indexed instead of the value
    * itself.
    */
   public void sendExprValuesToJava(String fieldName, Expr[] exprs) throws ExprFormatException, FileNotFoundException {
      Object[] arr = new Object[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         arr[i] = prepareExprValue(exprs[i]);
      }
      FieldWithValues fieldWithValues = fieldLookup.get(fieldName);
      fieldWithValues.values = arr;
   }

   /**
    * File[path] becomes a FileReader opened now, so the field content is read from that file when
    * the document is indexed; a missing file throws FileNotFoundException. Any other value is
    * taken with asString, and lists are converted element by element.
    */
   private static Object prepareExprValue(Expr elem) throws ExprFormatException, FileNotFoundException {
      if (ignoredValue(elem)) return null;
      if (elem.listQ()) {
         Object[] list = new Object[elem.length()];
         for (int j = 0; j < elem.length(); j++) {
            Expr innerElem = elem.part(j + 1);
            if (ignoredValue(innerElem)) {
               list[j] = null;
            } else if (innerElem.head().toString().equals("File")) {
               list[j] = new FileReader(innerElem.part(1).asString());
            } else {
               list[j] = innerElem.asString();
            }
         }
         return list;
      } else {
         if (elem.head().toString().equals("File")) {
            return new FileReader(elem.part(1).asString());
         }
         return elem.asString();
      }
   }

   /**
    * Column of geographic points; a value that cannot be read as numbers throws and aborts the
    * column.
    */
   public void sendGeoPointsToJava(String fieldName, Expr[] exprs) throws ExprFormatException  {
      Object[] arr = new Object[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         arr[i] = prepareGeoPointValue(exprs[i]);
      }
      FieldWithValues fieldWithValues = fieldLookup.get(fieldName);
      fieldWithValues.values = arr;
   }

   /**
    * A cell is either one point {lat, lng} or a list of points, told apart by whether its first
    * part is itself a list; an empty list gives an empty array. For example {{1,2},{3,4}} gives
    * two LatLng values and {1.5,2.5} gives LatLng(1.5, 2.5).
    */
   private static Object prepareGeoPointValue(Expr elem) throws ExprFormatException {
      if (ignoredValue(elem)) return null;
      if (elem.length()==0 || elem.part(1).listQ()) {
         LatLng[] list = new LatLng[elem.length()];
         for (int j = 0; j < elem.length(); j++) {
            Expr innerElem = elem.part(j + 1);
            list[j] = ignoredValue(innerElem) ? null : new LatLng(innerElem.part(1).asDouble(), innerElem.part(2).asDouble());
         }
         return list;
      } else {
         return new LatLng(elem.part(1).asDouble(), elem.part(2).asDouble());
      }
   }


   // INDEXING
   // ===========================================================================

   /**
    * Index a bunch of documents. The caller must first of all use the
    * send*ValuesToJava() methods to supply a separate array of Exprs for each
    * field, in order to tell it what fields' data to use. After that,
    * addDocuments() can be called.
    */
   public synchronized void addDocuments()
       throws IOException {
      // Set before the empty check, so even a call with no fields locks the ranking model.
      indexingDoneOrInProgress = true;

      // No field was registered, so there are no columns to read.
      if (fieldLookup.isEmpty()) {
	 return;
      }

      // The writer is opened and the schema prepared before any document is built from the
      // columns.
      ensureIndexWriter();

      String idField = getIdField();

      FieldWithValues idValues = idField != null ?
	    fieldLookup.get(idField) : null;

      // The batch size is the length of the first buffered column; every registered field must
      // have been sent a column of this same length before the call.
      int batchSize = fieldLookup.values().iterator().next().values.length;

      if (LuceneDebug.loggingEnabled()) {
	 LuceneDebug.log("addDocuments: Adding " + batchSize + " documents.");
      }
      // Builds one document per row, taking position i from every column.
      for (int i = 0; i < batchSize; i++) {
	 Document document = new Document();
	 if (idValues != null) {
	    Object idValue = idValues.values[i];
	    // Rows whose id was already added since the last commit are skipped, so within a batch, or
	    // across batches before a commit, the first row with a given id wins. Rows with a null id
	    // are never recorded and are all kept.
	    if (idsInserted.contains(idValue)) {
	       continue;
	    }
	    if (idValue != null) {
	       idsInserted.add(idValue);
	    }
	 }
	 // Each registered field contributes its value for this row; HashMap iteration leaves the
	 // order of fields in the document unspecified.
	 for (Map.Entry<String, FieldWithValues> e : fieldLookup.entrySet()) {
	    FieldWithValues fieldWithValues = e.getValue();
	    addValue(document, fieldWithValues.field, fieldWithValues.values[i]);
	 }
	 try {
	    // The facets config turns facet fields into their indexed form, which has to happen before
	    // the writer sees the document.
	    FacetsConfig facetsConfig = getSchema().getFacetsConfig();
	    if (facetsConfig != null) {
	       document = facetsConfig.build(document);
	    }
	    luceneIndex.getIndexWriter().addDocument(document);
	    needsCommit = true;
	 } catch (Exception | AssertionError e) {
	    // A failing document is reported with a readable reference and the loop goes on with the
	    // next row; needsCommit is only set by documents that were added.
	    new MessageException(e, "CreateSearchIndex", "interrdoc", getDocumentReference(document), e.toString()).sendToMathematica();
	 }
      }
   }

   /**
    * Builds a short label for error messages: the first non-null string among Location, Title and
    * Name, then the id field's value, then the first stored string field with newlines escaped and
    * cut to 40 characters (a 50-character value becomes its first 37 characters plus "..."), and
    * "<unknown>" when none of these exist.
    */
   private String getDocumentReference(Document document) {
      for (String fn : new String[]{"Location", "Title", "Name"}) {
	 IndexableField f = document.getField(fn);
	 if (f != null) {
	    String title = f.stringValue();
	    if (title != null) {
	       return fn + ':' + title;
	    }
	 }
      }
      String idField = getIdField();
      if (idField != null) {
	 return document.getField(idField).stringValue();
      }
      IndexableField field = document.getFields().stream().filter((f) -> f.fieldType().stored() && f.stringValue() != null).findFirst().orElse(null);
      if (field != null) {
	 String str = field.stringValue().replaceAll("\n", "\\\\n");
	 if (str.length() > 40) {
	    str = str.substring(0, 37) + "...";
	 }
	 return field.name() + ':' + str;
      }
      return "<unknown>";
   }

   /**
    * adds value/the array of values stored in it to a field of a Document
    */
   private static void addValue(Document document, FieldDefinition fd, Object value)
       throws IOException {
      // Null is the marker for a missing or ignored value, so the document simply lacks this
      // field.
      if (value == null) {
	 return;
      }
      // Arrays come from the prepare* methods and give one set of Lucene fields per element. A
      // field with doc values that is not marked as a list may hold only one value, so more
      // elements throw; in addDocuments that failure is caught and reported for this one document.
      if (value.getClass().isArray()) {
	 Object[] array = (Object[]) value;

	 // If the field has doc values and is not a list, it's an error for array.length>1.
	 if (array.length > 1 && fd.hasDocValues() && !fd.isList()) {
	    throw new RuntimeException("Field " + fd +
		  " with BulkRetrievalOptimized->True and not IsList->True must not have more than one value, and values are: " + Arrays.toString(array));
	 }

	 for (Object elem : array) {
	    for (IndexableField f : fd.createLuceneFieldsWithValue(elem)) {
	       document.add(f);
	    }
	 }
      } else if (value instanceof List) {
	 // Lists arrive through the map-based addDocument path and follow the same one-value rule.
	 List<?> list = (List<?>) value;
	 // likewise, it's an error for list.size()>1.
	 if (list.size() > 1 && fd.hasDocValues() && !fd.isList()) {
	    throw new RuntimeException("Field " + fd +
		  " with BulkRetrievalOptimized->True and not IsList->True must not have more than one value, and values are: " + list);
	 }

	 for (Object elem : list) {
	    for (IndexableField f : fd.createLuceneFieldsWithValue(elem)) {
	       document.add(f);
	    }
	 }
      } else {
	 // A single value gives whatever Lucene fields the field definition creates for it.
	 for (IndexableField f : fd.createLuceneFieldsWithValue(value)) {
	    document.add(f);
	 }
      }
   }

   /**
    * Takes a ContentObject expression and converts it with prepareDocument before adding it.
    */
   public void addDocument(Expr e) throws IOException, ExprFormatException {
      addDocument(prepareDocument(e));
   }
   /**
    * Takes field values that addValue accepts as they are, keyed by field name.
    */
   public void addDocument(Map<String, Object> fields) throws IOException {
      addDocument(prepareDocument(fields));
   }
   /**
    * Facets are built first. With an id field, updateDocument deletes any document whose id term
    * matches and adds this one, so adding an existing id replaces that document; without one the
    * document is just appended. The timer commits the change after its delay unless another commit
    * comes first.
    */
   private synchronized void addDocument(Document doc) throws IOException {
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      FacetsConfig facetsConfig = getSchema().getFacetsConfig();
      if (facetsConfig != null) {
         doc = facetsConfig.build(doc);
      }
      String idField = getIdField();
      if (idField == null) {
         indexWriter.addDocument(doc);
      } else {
         indexWriter.updateDocument(new Term(idField, doc.get(idField)), doc);
      }
      needsCommit = true;
      postponedCommit.schedule();
   }

   /**
    * this is for implementation of TextSearchReplace[]. It deletes documents by
    * Term, and then adds the expression.
    */
   public synchronized void replaceDocument(Expr exprDocument, String field, Expr exprTerm)
       throws IOException, ExprFormatException {
      // The field must be untokenized and of a string-like type, so the given value is one indexed
      // term. updateDocument deletes every document holding that term and adds the new document.
      // needsCommit is set but no timer is scheduled, so the change is committed by the next
      // finalizeWrites.
      FieldDefinition fd = getSchema().requireFieldDefinition(field);
      if (fd.isTokenized())
         throw new RuntimeException("replace only works with non-tokenized fields");
      FieldDefinition.TextSearchFieldType ft = fd.getTextSearchFieldType();
      if (ft != FieldDefinition.TextSearchFieldType.STRING &&
            ft != FieldDefinition.TextSearchFieldType.TEXT &&
            ft != FieldDefinition.TextSearchFieldType.TITLE) {
         throw new RuntimeException("replace currently only works with text fields");
      }
      ensureIndexWriter();
      luceneIndex.getIndexWriter().updateDocument(new Term(field, exprTerm.asString()), prepareDocument(exprDocument));
      needsCommit = true;
   }

   /**
    * Expects ContentObject[<|field -> value, ...|>]. Each key must be a schema field, and the
    * field's type picks the converter; for other types a string, integer or real is taken as it is
    * and any other value is skipped. Format errors are rethrown as IllegalArgumentException naming
    * the field and value.
    */
   private Document prepareDocument(Expr e) throws ExprFormatException, IOException {
      Document document = new Document();
      if (!e.head().toString().equals("ContentObject"))
         throw new IllegalArgumentException("Expected a ContentObject, got " + e);
      for (Map.Entry<String, Expr> pair : EUtil.rulesToMap(e.part(1)).entrySet()) {
         FieldDefinition fd = getSchema().requireFieldDefinition(pair.getKey());
         Expr val2 = pair.getValue();
         FieldDefinition.TextSearchFieldType t = fd.getTextSearchFieldType();
         Object value;
         try {
            switch (t) {
               case TEXT:
               case STRING:
               case TITLE:
               case BODY:
               case AUTHOR:
                  value = prepareStringValue(val2);
                  break;
               case INTEGER:
               case DATETIME:
               case DATE:
                  value = prepareLongValue(val2);
                  break;
               case REAL:
                  value = prepareDoubleValue(val2);
                  break;
               case GEOPOSITION:
                  value = prepareGeoPointValue(val2);
                  break;
               default:
                  if (val2.stringQ()) {
                     value = val2.asString();
                  } else if (val2.integerQ()) {
                     value = val2.asLong();
                  } else if (val2.realQ()) {
                     value = val2.asDouble();
                  } else
                     continue; // ignore
                  break;
            }
         } catch (ExprFormatException ex) {
            throw new IllegalArgumentException("Unexpected value format sent for field " + fd + ", value: " + val2, ex);
         }
         addValue(document, fd, value);
      }
      // Builds the field-name list only when debug logging is on, so normal indexing does not pay
      // for the stream.
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("Adding doc with fields: " + document.getFields().stream().map(IndexableField::name).collect(Collectors.joining(", ")));
      }
      return document;
   }

   /**
    * Values go to addValue unchanged, so they must already be in a form the field definition
    * accepts; each key must be a schema field or requireFieldDefinition fails.
    */
   private Document prepareDocument(Map<String, Object> map) throws IOException {
      Document document = new Document();
      for (Map.Entry<String, Object> pair : map.entrySet()) {
         FieldDefinition fd = getSchema().requireFieldDefinition(pair.getKey());
         Object value = pair.getValue();
         addValue(document, fd, value);
      }
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("Adding doc with fields: " + document.getFields().stream().map(IndexableField::name).collect(Collectors.joining(", ")));
      }
      return document;

   }

   /**
    * Reads row docIndex of the buffered Title column; a missing column, an index equal to the
    * column length, or a value that is neither a String nor a String[] gives null, and a String[]
    * gives its first element.
    */
   private String getDocumentTitle(int docIndex) {
      FieldWithValues f = fieldLookup.get("Title");
      if (f == null) {
	 return null;
      }
      Object[] arr = f.values;
      if (docIndex == arr.length) {
	 return null;
      }
      Object value = arr[docIndex];
      if (value instanceof String) {
	 return (String) value;
      } else if (value instanceof String[]) {
	 return ((String[]) value)[0];
      } else {
	 return null;
      }
   }

   /**
    * True while the writer holds changes not yet committed; finalizeWrites returns at once when it
    * is false.
    */
   private boolean needsCommit = false;

   /**
    * Timer that calls finalizeWrites after a delay set by setCommitDelay; single-document adds and
    * deletes by term or query schedule it, so a run of small changes can share one commit.
    */
   private final PostponedAction postponedCommit = new PostponedAction("TextSearch commit timer",
         this::finalizeWrites);

   /**
    * commit the indexing. After this, call search() to search.
    */
   public synchronized void finalizeWrites() throws IOException {
      // Nothing pending, so no commit and no timer change.
      if (!needsCommit) { return; }
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("committing the index at " + directoryPath);
      }
      // The pending timer is cancelled so it does not fire a second commit right after this one.
      postponedCommit.cancel();

      // Commits through the Lucene index, so the next searcher it hands out sees the new
      // documents.
      luceneIndex.commit();

      needsCommit = false;
      // The ids are forgotten after a commit, so addDocuments only skips repeats among rows added
      // since the last commit; an id committed earlier is added again by a later batch.
      idsInserted.clear();
   }

   /**
    * Null paths are skipped, MessageExceptions are reported to the kernel, and any other failure
    * is dropped, so the remaining paths are still attached.
    */
   public void addSubIndex(String[] strings) {
      for (String p : strings) {
	 if (p != null) {
	    try {
	       addSubIndex(p);
	    } catch (MessageException e) {
	       e.sendToMathematica();
	    } catch (Exception e) { }
	 }
      }
   }

   /**
    * Converts the string with Paths.get and delegates.
    */
   public void addSubIndex(String path) throws IOException {
      addSubIndex(Paths.get(path));
   }

   /**
    * adds another index to this index.
    */
   public synchronized void addSubIndex(Path p) throws IOException {
      // A path already attached, compared as a Path, is ignored, so the same subindex is not
      // combined twice.
      if (paths.contains(p)) { return; }

      // Pending writes are committed before the index is swapped for the combined one, so they go
      // to the current writer.
      finalizeWrites();
      // The old index object is replaced with the combined one, which later reads and writes then
      // use.
      luceneIndex = luceneIndex.addSubIndex(openDirectory(p));
      paths.add(p);
   }

   /**
    * Every write path calls this first: the Lucene writer is opened if needed and the schema is
    * told that indexing starts.
    */
   private synchronized void ensureIndexWriter() throws IOException {
      luceneIndex.ensureWriter();
      getSchema().prepareToStartIndexing();
   }

   /**
    * Returns the IdField metadata value as a string, or null when it is absent or None; a value
    * that cannot be read as a string is rethrown unchecked.
    */
   public String getIdField() {
      try {
         Expr expr = getMetadataValue("IdField");
         return expr != null && !EUtil.isNone(expr) ? expr.asString() : null;
      } catch (ExprFormatException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Commits pending writes, runs an exact id term query with at most one result, and returns that
    * hit's fields or null when nothing matches; the try closes the result, which releases its
    * searcher.
    */
   public Map<String, Object> getById(String id) throws IOException {
      finalizeWrites();
      try (SearchResult sr = new SearchResult(this, luceneIndex.acquireSearcher(), getSchema(), getIdQuery(id), 1, null, false, null)) {
         return sr.size() < 1 ? null : sr.get(0).getFields();
      }
   }

   /**
    * The id is matched as a single unanalyzed term, so it has to equal the indexed value exactly;
    * an index without IdField throws here.
    */
   private Query getIdQuery(String id) {
      String idField = getIdField();
      if (idField == null)
         throw new RuntimeException("The index has no IdField.");
      return new TermQuery(new Term(idField, id));
   }

   /**
    * Pending writes are committed first so the version describes the current index; the checked
    * IOException is rethrown unchecked.
    */
   public Version getIndexLuceneVersion() {
      try {
         finalizeWrites();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      return luceneIndex.getVersion();
   }

   /**
    * numDocs counts live documents only, so deleted ones are left out once the commit makes them
    * visible.
    */
   public int getDocumentCount() throws IOException {
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         return acquiredSearcher.getReader().numDocs();
      }
   }

   /**
    * Returns null when the schema defines no facets; otherwise counts facet values over the
    * documents of the searcher taken now, without committing pending writes first.
    */
   public Facets getFacets() throws IOException {
      if (schema.getFacetsConfig() == null) {
         return null;
      }
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         return new SortedSetDocValuesFacetCounts(acquiredSearcher.getSortedSetDocValuesReaderState());
      }
   }

   /**
    * searches the index, returning the results.
    */
   public SearchResult search(String queryString)
       throws IOException {
      // Uses a context with default settings and disposes of it after the search; the returned
      // result keeps the searcher.
      SearchContext context = new SearchContext.Builder(this).build();
      try {
        return search(queryString, context);
      } finally {
        context.dispose();
      }
   }

   /**
    * The acquired searcher is passed on to the result and closed here only when no result is
    * returned. Pretokenizing happens only with an auto-apply field and tokenize-before-searching
    * set.
    */
   public SearchResult search(String queryString, SearchContext context) throws IOException {
      if (LuceneDebug.loggingEnabled())
         LuceneDebug.log("search: " + queryString);
      // Pending changes are committed before the searcher is taken, as the commit may merge
      // segments and so renumber the documents the result holds.
      finalizeWrites();
      // On success the searcher belongs to the returned result, which releases it when closed.
      LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher();
      try {
         String autoApplySuggestionsField = context.getAutoApplySuggestionsField();
         // Word-break rewriting runs only when an auto-apply field is set and
         // tokenize-before-searching is on.
         boolean pretok = autoApplySuggestionsField != null && context.getTokenizeBeforeSearching();
         if (pretok) {
            // The expanded string replaces queryString, so the later parse, the suggestions and
            // the retries all work on the rewritten query.
            queryString = pretokenize(queryString, autoApplySuggestionsField, acquiredSearcher);
         }
         // The query string is also given to the result with the parsed query.
         SearchResult result = search(parse(queryString, context), context, acquiredSearcher, queryString);
         if (autoApplySuggestionsField != null) { // perhaps we should use some of the suggestions?
            // Suggestions come from the first result for the auto-apply field; the second argument
            // is false when the query was already rewritten by pretokenize.
            Map<String, List<Map.Entry<String, List<SuggestWord>>>> suggestions =
                    result.getSuggestions(autoApplySuggestionsField, !pretok);
            LuceneDebug.log("suggestions: " + suggestions);
            if (!suggestions.isEmpty()) {
               // The retry keeps the first result unless a suggestion gives more total hits.
               result = retryQueryUsingSuggestions(queryString, context, acquiredSearcher, result, suggestions);
            }
         }
         return result;
      } catch (Throwable t) {
         // No result owns the searcher on failure, so it is released here before the error goes
         // on.
         acquiredSearcher.close();
         throw t;
      }
   }

   /**
    * One candidate rewrite of a query word and the score of its word-break suggestion.
    */
   private static class Replacement {
      public final String string;
      public final int score;

      public Replacement(String string, int score) {
         this.string = string;
         this.score = score;
      }
   }

   /**
    * For each analyzed word of a tokenized field in the query, asks Lucene's word-break checker
    * for up to two ways to split or join it (words of at least 2 characters, at most 2 changes).
    * Each way becomes a required-words group, such as (+word +break)^0.4, and is ORed with the
    * original word, which keeps its place. A query that does not parse is printed and returned
    * unchanged.
    */
   private String pretokenize(String queryString, String autoApplySuggestionField, LuceneIndex.AcquiredSearcher acquiredSearcher) throws IOException {
      // Maps analyzed tokens back to the words typed, so rewrites put the user's own forms into
      // the query string.
      Map<String, String> tokenMap = Util.computeTokenMap(queryString, getQueryAnalyzer(), autoApplySuggestionField);
      WordBreakSpellChecker wordBreakSpellChecker = new WordBreakSpellChecker();
      wordBreakSpellChecker.setMinBreakWordLength(2);
      wordBreakSpellChecker.setMaxChanges(2);

      boolean changed = false;
      Set<Term> termsUsed = new HashSet<>();
      Query q;
      try {
         q = new QueryParser(autoApplySuggestionField, getQueryAnalyzer()).parse(queryString);
      } catch (org.apache.lucene.queryparser.classic.ParseException e) {
         e.printStackTrace();
         return queryString;
      }
      q.visit(
            QueryVisitor.termCollector(termsUsed)
      );
      // Only terms of tokenized fields are considered; the field names come from the parsed query,
      // so each must be a schema field.
      Set<String> analyzedWords = termsUsed.stream()
            .filter((t) -> schema.requireFieldDefinition(t.field()).isTokenized())
            .map(Term::text)
            .collect(Collectors.toSet());
      for (String analyzedWord : analyzedWords) {
         final String originalWord = tokenMap.getOrDefault(analyzedWord, analyzedWord);
         final Term term = new Term(autoApplySuggestionField, analyzedWord);
         SuggestWord[][] lww = wordBreakSpellChecker.suggestWordBreaks(term, 5, acquiredSearcher.getReader(),
               SuggestMode.SUGGEST_MORE_POPULAR,
               WordBreakSpellChecker.BreakSuggestionSortMethod.NUM_CHANGES_THEN_MAX_FREQUENCY);
         // Tracks the lowest score among the kept suggestions; those with that score get boost 0.4
         // and the rest 0.2. For scores 1 and 2 the parts are (... )^0.4 and (... )^0.2.
         int minScoreTemp = Integer.MAX_VALUE;
         List<Replacement> replacements = new ArrayList<>();
         // At most the first two suggestion arrays are used, since the checker returns them sorted
         // by number of changes, then by frequency.
         for (int i = 0; i < Math.min(lww.length, 2); i++) {
            SuggestWord[] words = lww[i];
            int score = (int) words[0].score;
            if (score < minScoreTemp) {
               minScoreTemp = score;
            }
            // Each part is prefixed with '+' so all parts of a split must match, and mapped back
            // to its typed form when tokenMap knows it.
            String replacement = Arrays.stream(words).map((sw) -> sw.string)
                  .map((str) -> '+' + tokenMap.getOrDefault(str, str))
                  .collect(Collectors.joining(" "));
            if (LuceneDebug.loggingEnabled()) {
               LuceneDebug.log(originalWord + " -> " + replacement);
            }
            replacements.add(new Replacement(replacement, score));
         }
         if (!replacements.isEmpty()) {
            changed = true;
            final int minScore = minScoreTemp;
            String rr = replacements
                  .stream()
                  .map((r) -> '(' + r.string + ")^0." + ((r.score == minScore) ? '4' : '2'))
                  .collect(Collectors.joining(" OR "));
            // Whole-word matches not directly after ':' or '"' are replaced, so field-qualified
            // terms and words opening a phrase stay as they are. For example "wordbreak" becomes
            // "(wordbreak OR (+word +break)^0.4)".
            queryString = queryString.replaceAll("\\b(?<![:\"])" + Pattern.quote(originalWord) + "\\b", "(" + originalWord + " OR " + rr + ")");
         }
      }
      if (changed && LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("new queryString: " + queryString);
      }
      return queryString;
   }

   /**
    * Tries each suggestion on its own against the original query string and keeps the result with
    * the most total hits, recording the correction on it. Later suggestions must beat the best so
    * far: with 3 original hits, a rewrite giving 40 is taken, and a later one needs more than 40.
    * A failing retry is printed and skipped.
    */
   private SearchResult retryQueryUsingSuggestions(String queryString, SearchContext context, LuceneIndex.AcquiredSearcher acquiredSearcher, SearchResult result, Map<String, List<Map.Entry<String, List<SuggestWord>>>> suggestions) {
      for (Map.Entry<String, List<Map.Entry<String, List<SuggestWord>>>> e : suggestions.entrySet()) {
         List<Map.Entry<String, List<SuggestWord>>> l = e.getValue();
         for (Map.Entry<String, List<SuggestWord>> x : l) {
            String orig = x.getKey();
            List<SuggestWord> lsw = x.getValue();
            if (LuceneDebug.loggingEnabled()) {
               LuceneDebug.log("suggestion for " + orig + ": " + lsw.stream().map((sw) -> sw.string).collect(Collectors.toList()));
            }
            String newQueryString = queryString;
            // The suggested words are joined with spaces and replace, case-insensitively, every
            // whole word containing the original text that is not preceded by ':' or ':"'.
            String suggested = lsw.stream().map((sw) -> sw.string).collect(Collectors.joining(" "));
            // see if the spelling suggestion yields more results for the whole
            // query.
            newQueryString = newQueryString.replaceAll("(?i)(?<!:\"?)\\b\\w*" + Pattern.quote(orig) + "\\w*\\b", suggested);
            try {
               SearchResult newResult = search(parse(newQueryString, context), context, acquiredSearcher, newQueryString);
               int numResults = newResult.getTotalResults();
               if (LuceneDebug.loggingEnabled()) {
                  LuceneDebug.log("" + queryString + " -> " + newQueryString + " => " + numResults + " results.");
               }
               if (numResults > result.getTotalResults()) {
                  if (LuceneDebug.loggingEnabled()) {
                     LuceneDebug.log("" + numResults + ">" + result.getTotalResults() + ", so suggestion applied: " + orig + " => " + suggested);
                  }
                  result = newResult;
                  result.setCorrection(new AbstractMap.SimpleImmutableEntry<>(orig, suggested));
               }
            } catch (Exception ex) {
               // treat this as a non-success and continue with the original query.
               ex.printStackTrace();
            }
         }
      }
      return result;
   }

   /**
    * Exact prefix matching, without fuzzy edits.
    */
   public List<CharSequence> searchCompletionPrefix(String fieldName, String prefix) throws IOException {
      return searchCompletionPrefix(fieldName, prefix, false);
   }


   /**
    * The field must have been indexed with completion support; the query runs on its companion
    * field named with the "-$completion$" suffix, which the codec stores in completion format. The
    * prefix is analyzed with the query analyzer, and up to 10 suggestions are returned with
    * duplicates skipped.
    */
   public List<CharSequence> searchCompletionPrefix(String fieldName, String prefix, boolean fuzzy) throws IOException {
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("prefix search on " + fieldName + ": " + prefix);
      }
      FieldDefinition fd = getSchema().requireFieldDefinition(fieldName);
      if (!fd.supportCompletionQueries()) {
         throw new IllegalArgumentException("Field " + fieldName + " was not indexed with autocompletion support enabled.");
      }
      Term term = new Term(fieldName + "-$completion$", prefix);
      Analyzer analyzer = getSchema().getQueryAnalyzer();
      LuceneDebug.log("analyzer: " + analyzer);
      CompletionQuery o = fuzzy ? new FuzzyCompletionQuery(analyzer, term) : new PrefixCompletionQuery(analyzer, term);
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("query: " + o);
      }
      finalizeWrites(); // pending changes must be committed before searching
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         // The third argument of suggest skips duplicate suggestion keys, so each returned key
         // appears once.
         TopSuggestDocs.SuggestScoreDoc[] dd = new SuggestIndexSearcher(acquiredSearcher.getReader()).suggest(o, 10, true).scoreLookupDocs();
         List<CharSequence> res = new ArrayList<>(dd.length);
         for (TopSuggestDocs.SuggestScoreDoc d : dd) {
            res.add(d.key);
         }
         return res;
      }
   }

   /**
    * helper function: searches the index, returning the results.
    */
   public SearchResult search(Expr query, Expr options)
       throws IOException {
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("search: " + query + ", options: " + options);
      }
      SearchContext context = null;
      try {
        // A fresh QueryOptions is used for each call and handed to the query conversion.
        QueryOptions queryOptions = new QueryOptions();
        // The options become a search context; a null options value gives the defaults.
        context = createSearchContext(options);
        // A plain string query takes the string path, which commits pending writes and acquires
        // its own searcher.
        if (query.stringQ()) {
           return search(query.asString(), context);
        }
        // Pending writes are committed before the searcher is taken, as in the string path.
        finalizeWrites();
        LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher();
        try {
           // The Expr query is turned into a Lucene query with the schema's query analyzer.
           return search(new QueryConversion(schema.getQueryAnalyzer()).from(context, query, queryOptions, null, false),
                 context, acquiredSearcher, null);
        } catch (Throwable t) {
           // Without a result to own it, the searcher is released here.
           acquiredSearcher.close();
           throw t;
        }
      } catch (ExprFormatException e) {
           // Option or query format errors are rethrown unchecked.
           throw new RuntimeException(e);
      } finally {
         // The context is disposed of whether the search succeeds or fails.
         if(context != null) {
            context.dispose();
         }
      }
   }

   /**
    * Tag to result cache used by the tagged methods; close() closes it along with the index.
    */
   private final Cache<String, SearchResult> resultCache = new Cache<>();

   /**
    * A cached result is returned for a known tag whatever query and options are passed, so callers
    * must use a new tag when the query changes.
    */
   public SearchResult searchTagged(String tag, Expr query, Expr options) throws IOException {
      SearchResult result = resultCache.get(tag);
      if (result == null) {
         result = search(query, options);
         resultCache.put(tag, result);
      }
      return result;
   }

   /**
    * Counts through the tagged result, so repeated calls with the same tag run the search only
    * once.
    */
   public int getCountTagged(String tag, Expr query, Expr options) throws IOException {
      return searchTagged(tag, query, options).size();
   }

   /**
    * Writes the page from start with at most max results of the tagged result; a non-null
    * fieldToLoad limits loading to that one field.
    */
   public void getResultsAsExprTagged(String tag,
                                      Expr query,
                                      Expr options,
                                      int start,
                                      int max,
                                      boolean returnScore,
                                      String fieldToLoad) throws IOException, MathLinkException {
      searchTagged(tag, query, options)
            .getResultsAsExpr(
                start,
                max,
                returnScore,
                fieldToLoad == null ? null : Collections.singleton(fieldToLoad)
            );
   }


   /**
    * Reads search options from a rules expression into a SearchContext; null options give the
    * defaults. Filter and FacetFilters are applied after build() because parsing filters needs the
    * built context's query parser.
    */
   private SearchContext createSearchContext(Expr options) throws ExprFormatException {
      SearchContext.Builder builder = new SearchContext.Builder(this);

      if (options == null) {
         return builder.build();
      }

      Map<String, Expr> optionsMap = EUtil.rulesToMap(options);

      // ContentFieldOptions maps field names to their own options; only Weight is used here.
      Map<String, Expr> contentFieldOptions = EUtil.rulesToMap(optionsMap.get("ContentFieldOptions"));
      if(contentFieldOptions != null) {
         builder.setOverrideWeights(getOverrideWeights(contentFieldOptions));
      }

      // The symbols All, Null and Automatic leave the item limit at the builder's default; any
      // other symbol or non-number throws, so MaxItems -> 20 sets 20 and MaxItems -> Foo fails.
      Expr maxItemsExpr = optionsMap.get("MaxItems");
      if(maxItemsExpr != null && (!maxItemsExpr.symbolQ() || !maxItemsExpr.asString().matches("^(All|Null|Automatic)$"))) {
         if(!maxItemsExpr.numberQ()) {
            throw new IllegalArgumentException("MaxItems option is " + maxItemsExpr);
         }
         builder.setMaxItems(maxItemsExpr.asInt());
      }

      // Each rule is keyed 2 or 3 and may set MaxWordGap and Boost for that key; for example 2 ->
      // <|"MaxWordGap" -> 3, "Boost" -> 1.5|> sets gap 3 and boost 1.5 for key 2. Any other key
      // throws.
      Expr closeTermsOptionsExpr = optionsMap.get("CloseTermsOptions");
      if(closeTermsOptionsExpr != null && !closeTermsOptionsExpr.atomQ()) {
         for (Expr rule : closeTermsOptionsExpr) {
            Expr keyExpr = rule.part(1);
            Map<String, Expr> opts = EUtil.rulesToMap(rule.part(2));
            Expr mwgExpr = opts.get("MaxWordGap");
            Expr boostExpr = opts.get("Boost");
            if (!keyExpr.integerQ()) {
               throw new IllegalArgumentException("Expected 2 or 3, got " + keyExpr);
            }
            switch (keyExpr.asInt()) {
               case 2:
                  if (mwgExpr != null) {
                     builder.setMaxWordGap2(mwgExpr.asInt());
                  }
                  if (boostExpr != null) {
                     builder.setBoost2((float) boostExpr.asDouble());
                  }
                  break;
               case 3:
                  if (mwgExpr != null) {
                     builder.setMaxWordGap3(mwgExpr.asInt());
                  }
                  if (boostExpr != null) {
                     builder.setBoost3((float) boostExpr.asDouble());
                  }
                  break;
               default:
                  throw new IllegalArgumentException("Expected 2 or 3, got " + keyExpr);
            }
         }
      }

      // Only True turns explanations on; False, Null, None and Automatic are accepted and change
      // nothing, and anything else throws.
      Expr explainExpr = optionsMap.get("Explain");
      if (explainExpr != null) {
         boolean error;
         if (explainExpr.symbolQ()) {
            String str = explainExpr.asString();
            switch (str) {
               case "True":
                  error = false;
                  builder.setExplain(true);
                  break;
               case "False":
               case "Null":
               case "None":
               case "Automatic":
                  error = false;
                  break;
               default:
                  error = true;
            }
         } else {
            error = true;
         }
         if (error) {
            throw new IllegalArgumentException("Explain option requires either True or False");
         }
      }

      // Weighting rules from the options are passed on; null goes to the builder when neither
      // option is given.
      builder.setDocumentWeightingRules(
            importDocumentWeightingRules(optionsMap.get("DocumentWeightingRules"), optionsMap.get("DocumentWeightingFunction"))
      );

      // Only the symbols True and False are accepted; other symbols throw, and values that are not
      // symbols are ignored.
      Expr useDisjunctionMaxQueriesExpr = optionsMap.get("UseDisjunctionMaxQueries");
      if(useDisjunctionMaxQueriesExpr != null && useDisjunctionMaxQueriesExpr.symbolQ()) {
         switch(useDisjunctionMaxQueriesExpr.asString()) {
            case "True":
               builder.setUseDisjunctionMax(true);
               break;
            case "False":
               builder.setUseDisjunctionMax(false);
               break;
            default:
               throw new IllegalArgumentException("UseDisjunctionMaxQueries option requires either True or False");
         }
      }

      // None clears the field and turns off suggestion handling in search; the singular option
      // name is read only when the plural one is absent.
      Expr autoApplySuggestionsFieldExpr = optionsMap.get("AutoApplySuggestionsField");
      // also accept the misspelled option name
      if (autoApplySuggestionsFieldExpr == null) {
         autoApplySuggestionsFieldExpr = optionsMap.get("AutoApplySuggestionField");
      }
      if (autoApplySuggestionsFieldExpr != null) {
         builder.setAutoApplySuggestionsField(EUtil.isNone(autoApplySuggestionsFieldExpr)
               ? null
               : autoApplySuggestionsFieldExpr.asString());
      }

      // Each entry is a field name (ascending) or a name -> "Ascending"/"Descending" rule. Sorting
      // needs doc values, so a field without them raises bulkretreq. An empty list leaves the sort
      // unset, and a non-list that is not None raises invsortopt.
      Expr sortFieldsExpr = optionsMap.get("SortFields");
      if (sortFieldsExpr != null && sortFieldsExpr.listQ()) {
         List<SortField> sortFields = new ArrayList<>();
         for (int n = sortFieldsExpr.length(), i = 1; i <= n; i++) {
            Expr sfExpr = sortFieldsExpr.part(i);
            String field;
            boolean reverse;
            if (sfExpr.stringQ()) {
               field = sfExpr.asString();
               reverse = false;
            } else if (sfExpr.head().equals(EUtil.RULE)) {
               field = sfExpr.part(1).asString();
               Expr dirExpr = sfExpr.part(2);
               if (!dirExpr.stringQ()) {
                  throw new MessageException("TextSearch", "invsortdir", dirExpr.toString());
               }
               String r = dirExpr.asString();
               switch (r) {
                  case "Ascending": reverse = false; break;
                  case "Descending": reverse = true; break;

                  default:
                     throw new MessageException("TextSearch", "invsortdir", r);
               }
            } else {
               throw new MessageException("TextSearch", "invsortfld", sfExpr.toString());
            }
            FieldDefinition fd = getSchema().requireFieldDefinition(field);
            if (!fd.hasDocValues()) {
               throw new MessageException("TextSearch", "bulkretreq", fd.getName());
            }
            sortFields.add(fd.getSortField(reverse));
         }
         if (!sortFields.isEmpty()) {
            builder.setSort(new Sort(sortFields.toArray(new SortField[0])));
         }
      } else if (sortFieldsExpr != null && !EUtil.isNone(sortFieldsExpr)) {
         throw new MessageException("TextSearch", "invsortopt", sortFieldsExpr.toString(), "SortFields");
      }

      SearchContext searchContext = builder.build();

      // A single filter or a list of filters; each is a string parsed by the context's query
      // parser or an Expr converted to a query, and a parse error is rethrown with the filter
      // text.
      Expr filtersExpr = optionsMap.get("Filter");
      if (filtersExpr != null && !EUtil.isNone(filtersExpr)) {
         try {
            List<Query> filters;
            if (filtersExpr.listQ()) {
               filters = new ArrayList<>();
               for (int n = filtersExpr.length(), i = 1; i <= n; i++) {
                  Expr queryExpr = filtersExpr.part(i);
                  Query q = parse(searchContext, queryExpr);
                  filters.add(q);
               }
            } else {
               filters = Collections.singletonList(parse(searchContext, filtersExpr));
            }
            searchContext.setFilters(filters);
         } catch (ParseException e) {
            throw new RuntimeException("Error parsing filter: " + filtersExpr, e);
         }
      }

      // Rules from a facet field name to one value or a list of values; each right side becomes a
      // list of strings.
      Expr facetFiltersExpr = optionsMap.get("FacetFilters");
      if (facetFiltersExpr != null && !EUtil.isNone(facetFiltersExpr)) {
         Map<String, List<String>> facetFilters = new HashMap<>();
         for (Expr expr : facetFiltersExpr) {
            if (!expr.head().equals(EUtil.RULE))
               throw new IllegalArgumentException("In FacetFilters expected a Rule, got: " + expr);
            Expr valuesExpr = expr.part(2);
            List<String> l;
            if (valuesExpr.stringQ()) {
               l = Collections.singletonList(valuesExpr.asString());
            } else {
               l = new ArrayList<>(valuesExpr.length());
               for (Expr e : valuesExpr) {
                  l.add(e.asString());
               }
            }
            facetFilters.put(expr.part(1).asString(), l);
         }

         searchContext.setFacetFilters(facetFilters);
      }

      return searchContext;
   }

   /**
    * Strings are parsed by the context's query parser without the query replacements that string
    * searches get; other expressions go through QueryConversion.
    */
   Query parse(SearchContext searchContext, Expr queryExpr) throws ParseException, ExprFormatException {
      QueryParser queryParser = searchContext.getQueryParser();
      return queryExpr.stringQ() ?
            queryParser.parse(queryExpr.asString()) :
            new QueryConversion(schema.getQueryAnalyzer()).from(searchContext, queryExpr);
   }

   /**
    * Collects Weight entries as floats, so <|"Title" -> <|"Weight" -> 2|>|> gives {Title=2.0};
    * returns null, not an empty map, when no field has a Weight.
    */
   private static Map<String, Float> getOverrideWeights(Map<String, Expr> contentFieldOptions)
         throws ExprFormatException {
      Map<String, Float> overrideWeights = null;
      for (Map.Entry<String, Expr> e : contentFieldOptions.entrySet()) {
         String fieldName = e.getKey();
         Map<String, Expr> o = EUtil.rulesToMap(e.getValue());
         Expr weightExpr = o.get("Weight");
         if (weightExpr != null) {
            if (overrideWeights == null) {
               overrideWeights = new HashMap<>();
            }
            overrideWeights.put(fieldName, (float) weightExpr.asDouble());
         }
      }
      return overrideWeights;
   }

   /**
    * Guards the lazy computation of the default weighting rules.
    */
   private final Object defaultDocumentWeightingRulesMonitor = new Object();
   private DoubleValuesSource defaultDocumentWeightingRules;

   /**
    * Built from the metadata the first time it is asked for; when the metadata has no rules the
    * result is null and is computed again on each call.
    */
   public DoubleValuesSource getDefaultDocumentWeightingRules() {
      synchronized (defaultDocumentWeightingRulesMonitor) {
         if(defaultDocumentWeightingRules == null) {
            defaultDocumentWeightingRules = importDocumentWeightingRules(
                  getMetadataValue("DocumentWeightingRules"),
                  getMetadataValue("DocumentWeightingFunction")
            );
         }
      }
      return defaultDocumentWeightingRules;
   }

  /**
   * Both arguments are optional. A list or Association gives one rule per element, anything else
   * is a single rule, and all rules are combined by multiplying their values. Returns null when
   * neither argument gives any rule; format and parse errors become an invdwr message.
   */
  DoubleValuesSource importDocumentWeightingRules(Expr rulesExpr, Expr functionsExpr) {
    try {
      DoubleValuesSource weightingRules = null;
      List<DoubleValuesSource> valueSources = new ArrayList<>();
      for (Expr expr : new Expr[]{
            rulesExpr, functionsExpr
            }) {
        if (expr != null && !EUtil.isNone(expr)) {
          if (expr.listQ() || expr.head().asString().equals("Association")) {
            for (Expr r : expr) {
              // Whether the rule came from the functions argument only changes which error message
              // a bad rule raises.
              DoubleValuesSource vs = importDocumentWeightingRule(r, expr == functionsExpr);
              LuceneDebug.log("documentWeighingRules: " + vs);
              valueSources.add(vs);
            }
          } else {
            valueSources.add(importDocumentWeightingRule(expr, expr == functionsExpr));
          }
        }
      }
      if (!valueSources.isEmpty()) {
        weightingRules = new MultiplicationDoubleValuesSource(valueSources.toArray(new DoubleValuesSource[0]));
      }
      return weightingRules;
    } catch (ExprFormatException | java.text.ParseException e) {
      throw new MessageException(e, "CreateSearchIndex","invdwr");
    }
  }

  /**
   * Accepts three forms. A rule field -> {test -> weight, ...} gives a per-value switch. A bare
   * field name (a letter, then letters, digits or underscores) of a Real or Integer field uses
   * that field's value as the weight. Any other string is compiled as a Lucene JavaScript
   * expression over the numeric doc-values fields. For example "Rating" reads the field and
   * "sqrt(Rating) + 1" is compiled.
   */
  private DoubleValuesSource importDocumentWeightingRule(Expr fieldWeightsExpr, boolean isFunction)
      throws ExprFormatException, java.text.ParseException {
    if (fieldWeightsExpr.head().asString().equals("Rule")) {
      Expr expr = fieldWeightsExpr.part(2);
      // Each case's test is either a string matched as a value or a DoubleInterval built from
      // Interval[{lo, hi}]; its weight is a constant, so "Genre" -> {"News" -> 2, Interval[{0,
      // 10}] -> 0.5} has two cases.
      Map<Object, ValueSource> cases = new HashMap<>();
      for (
            Expr r : expr) {
        if (!r.head().asString().equals("Rule"))
          throw new MessageException("CreateSearchIndex", isFunction ? "invdwf" : "invdwr");
        try {
          Expr testExpr = r.part(1);
          Object test;
          if (testExpr.stringQ()) {
            test = testExpr.asString();
          } else if (testExpr.head().asString().equals("Interval")) {
            // e.g. Interval[{1,2}]
            if (testExpr.length() != 1) {
              throw new IllegalArgumentException("Unsupported interval " + testExpr);
            }
            Expr l = testExpr.part(1);
            test = new SwitchValueSource.DoubleInterval(
                  EUtil.exprToDouble(l.part(1)),
                  EUtil.exprToDouble(l.part(2))
            );
          } else {
            throw new UnsupportedOperationException("Rule with unsupported test " + testExpr);
          }

          cases.put(
                test,
                new ConstValueSource((float) r.part(2).asDouble())
          );
        } catch (ExprFormatException e) {
          throw new IllegalArgumentException("Error parsing rule: " + r, e);
        }
      }

      // The left side of the rule names the field whose values are tested against the cases.
      String testedFieldName = fieldWeightsExpr.part(1).asString();
      FieldDefinition testedFd = getSchema().requireFieldDefinition(testedFieldName);

      ValueSource testedValueSource;
      try {
        // A field that cannot give a value source is reported as an invalid rule or function
        // instead of an IllegalArgumentException.
        testedValueSource = testedFd.valueSourceForField();
      } catch (IllegalArgumentException e) {
        throw new MessageException("TextSearch", isFunction?"invdwf":"invdwr");
      }

      // The tested field's value source and the cases are combined into one double value source.
      return new SwitchValueSource(
            testedValueSource,
            cases
      ).asDoubleValuesSource();
    } else if (fieldWeightsExpr.stringQ() && fieldWeightsExpr.asString().matches("^\\pL[\\pL\\d_]*$")) {
      // A bare name must be a schema field; an unknown name raises the invalid rule message.
      String fieldName = fieldWeightsExpr.asString();
      FieldDefinition fd = getSchema().getFieldDefinition(fieldName);
      if (fd == null) throw new MessageException("CreateSearchIndex", isFunction?"invdwf":"invdwr");
      FieldDefinition.TextSearchFieldType ft = fd.getTextSearchFieldType();
      // Only Real and Integer fields can act as weights; Real fields are read as doubles, Integer
      // fields as longs.
      if (ft != FieldDefinition.TextSearchFieldType.REAL && fd.getTextSearchFieldType() != FieldDefinition.TextSearchFieldType.INTEGER) {
        throw new MessageException("CreateSearchIndex", isFunction?"invdwf":"invdwr");
      }
      return ft == FieldDefinition.TextSearchFieldType.REAL ?
          DoubleValuesSource.fromDoubleField(fieldName) :
          DoubleValuesSource.fromLongField(fieldName);
    } else if (fieldWeightsExpr.stringQ()) {
      // Any string that is not a bare field name is treated as expression source code.
      String js = fieldWeightsExpr.asString();
      Expression expression = JavascriptCompiler.compile(js);
      SimpleBindings bindings = new SimpleBindings();
      // Only numeric fields with doc values are bound, by their names, so the expression can refer
      // to those fields and no others.
      getSchema().getFieldDefinitions().stream()
            .filter(FieldDefinition::hasDocValues)
            .filter(FieldDefinition::isNumeric)
            .forEach(
                  fd -> bindings.add(fd.getName(), fd.asDoubleValuesSource())
            );
      return expression.getDoubleValuesSource(bindings);
    } else {
      // Values that are neither rules nor strings are rejected as invalid rules.
      throw new MessageException("CreateSearchIndex", "invdwr");
    }
  }


   private SearchResult search(Query query,
                               SearchContext context,
                               LuceneIndex.AcquiredSearcher acquiredSearcher,
                               String queryString) throws IOException {
      // Document boosting, then filters, then facet filters are applied in this order, each taking
      // the query built so far.
      query = context.applyQueryTimeDocumentBoosting(query);
      query = context.applyFilters(query);
      query = context.applyFacetFilters(query);
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("lucene query: " + query);
      }
      // The result takes ownership of the acquired searcher and releases it when it is closed.
      return new SearchResult(this, acquiredSearcher, getSchema(), query, context.maxItems, context.getSort(), context.getExplain(), queryString);
   }

   public int searchCount(String queryString) throws IOException {
      // Elapsed time is logged in milliseconds by integer division, so 2,500,000 ns shows as 2 ms.
      long startTime = System.nanoTime();
      LuceneDebug.log("search count: " + queryString);
      SearchContext context = new SearchContext.Builder(this).build();
      try {
         int count = searchCount(parse(queryString, context));
         if (LuceneDebug.loggingEnabled()) {
            LuceneDebug.log("search took " + (System.nanoTime() - startTime) / 1000000 + " ms");
         }
         return count;
      } finally {
         context.dispose();
      }

   }

   /**
    * helper function: counts the documents matching the query.
    */
   public int searchCount(Expr expr, Expr options) throws IOException {
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("search count: " + expr);
      }
      SearchContext context = null;
      int count;
      try {
         // Unlike search(Expr, Expr), a string query is not special-cased and all queries go
         // through QueryConversion; document boosting is left out because only the count is
         // wanted.
         QueryOptions queryOptions = new QueryOptions();

          context = createSearchContext(options);
          count = searchCount(context.applyFacetFilters(context.applyFilters(
                new QueryConversion(schema.getQueryAnalyzer()).from(context, expr, queryOptions, null, false))));
      } catch (ExprFormatException e) {
         throw new RuntimeException(e);
      } finally {
         if (context != null) {
            context.dispose();
         }
      }
      return count;
   }

   /**
    * A null query counts 0 without committing; otherwise pending writes are committed so they are
    * counted.
    */
   private int searchCount(Query query) throws IOException {
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("lucene query: " + query);
      }
      if (query == null) {
         return 0;
      }
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher as = luceneIndex.acquireSearcher()) {
         return as.get().count(query);
      }
   }

   /**
    * Replacements are applied first. If parsing or the normalized-title step throws, the query is
    * cut down by fallbackQueryClean and parsed again; a second failure is rethrown unchecked.
    */
   private Query parse(String queryString, SearchContext context) {
      queryString = applyReplacements(queryString);
      QueryParser queryParser = context.getQueryParser();
      try {
         Query query = queryParser.parse(queryString);

         query = addSupportForNormalizedTitle(queryString, query);

         return query;

      } catch (Exception e) {
         if (LuceneDebug.loggingEnabled()) {
            LuceneDebug.log("Recovering after parse of " + queryString + " failed with " + e.getMessage());
            e.printStackTrace();
         }
         try {
            return queryParser.parse(fallbackQueryClean(queryString));
         } catch (org.apache.lucene.queryparser.classic.ParseException e1) {
            throw new RuntimeException(e1);
         }
      }
   }

   /**
    * One compiled pattern and its replacement text; Matcher.replaceAll is used, so the text may
    * refer to groups such as $1.
    */
   private static class QueryReplacement {
      final Pattern replaced;
      final String newText;

      public QueryReplacement(Pattern replaced, String newText) {
         this.replaced = replaced;
         this.newText = newText;
      }
   }
   /**
    * Set by each constructor; an empty list when the metadata defines no replacements.
    */
   private final List<QueryReplacement> queryReplacements;

   /**
    * Rules run in order, each on the output of the one before, so "colour" -> "color" followed by
    * "color" -> "hue" turns "colour" into "hue".
    */
   private String applyReplacements(String queryString) {
      for(QueryReplacement rep : queryReplacements) {
         queryString = rep.replaced.matcher(queryString).replaceAll(rep.newText);
      }
      return queryString;
   }

   /**
    * When the schema has NORMALIZED_TITLE fields and the query has no unescaped colon, the whole
    * query text, with escapes removed, becomes a phrase query on each such field, boosted when its
    * weight is not 1, and all are ORed with the parsed query. For example "foo bar" also matches
    * the title phrase "foo bar".
    */
   private Query addSupportForNormalizedTitle(String queryString, Query query) throws ParseException {
      List<FieldDefinition> ff = schema.getFieldsWithType(FieldDefinition.TextSearchFieldType.NORMALIZED_TITLE);
      if (!ff.isEmpty()) {
         // A colon not preceded by a backslash marks a field:value query, so "a\:b" still gets the
         // phrase clauses and "title:foo" does not.
         if (queryString.matches(".*(?<!\\\\):.*")) {
            // can't do PhraseQueries if there's a field:value explicitly requested
            return query;
         }
         BooleanQuery.Builder bqb = new BooleanQuery.Builder();
         for (FieldDefinition fd : ff) {
            QueryBuilder qb = new QueryBuilder(fd.getQueryAnalyzer());
            Query o = qb.createPhraseQuery(fd.getName(), Util.discardEscapeChar(queryString));
            if (fd.getWeight() != 1) {
               o = new BoostQuery(o, fd.getWeight());
            }
            bqb.add(o, BooleanClause.Occur.SHOULD);
         }
         bqb.add(query, BooleanClause.Occur.SHOULD);
         query = bqb.build();
      }
      return query;
   }

   /**
    * Splits on single whitespace characters and keeps, for each piece, the first match of a plain
    * term: an optional + or -, an optional field:, letters or digits, an optional * or ~n, and an
    * optional ^boost. Pieces with no match, including empty ones, are dropped, so `hello) wor~2
    * "x` becomes "hello wor~2 x".
    */
   private static String fallbackQueryClean(String queryString) {
      Pattern p = Pattern.compile(
            "[+-]?" +
                  "([\\p{L}\\p{Nd}]+:)?" +
                  "[\\p{L}\\p{Nd}]+" +
                  "(\\*|~\\d*)?" +
                  "(\\^\\d+(\\.\\d+)?)?"
      );
      StringJoiner sj = new StringJoiner(" ");
      for (String s : queryString.split("\\s")) {
         Matcher m = p.matcher(s);
         if (m.find()) {
            sj.add(m.group());
         }
      }
      return sj.toString();
   }

   /**
    * checks for files which have a later date on disk than their
    * "ModificationDate" field, and deletes them from the index in preparation
    * for re-adding. Returns the paths of the files which were still up-to-date.
    */
   public synchronized String[] removeStaleFiles() throws IOException {
      // The reader is opened from the writer (near real time) so its document ids are the ones
      // tryDeleteDocument expects.
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      IndexReader indexReader = DirectoryReader.open(indexWriter);

      int maxDoc = indexReader.maxDoc();
      int staleCount = 0;
      Set<String> fieldsToLoad = new HashSet<>();
      fieldsToLoad.add("Location");
      fieldsToLoad.add("ModificationDate");
      List<String> nonStale = new ArrayList<>();
      // Null live docs means the index has no deletions, so every id below maxDoc is live.
      Bits liveDocs = MultiBits.getLiveDocs(indexReader);
      LuceneDebug.log("checking approx " + maxDoc + " files for staleness");
      // Runs over all ids below maxDoc, skipping deleted ones.
      for (int i = 0; i < maxDoc; i++) {
         if (liveDocs == null || liveDocs.get(i)) {
            // Only Location and ModificationDate are loaded from each document.
            Document doc = indexReader.document(i, fieldsToLoad);
            String pathString = doc.get("Location");
            // Documents without a Location are neither deleted nor returned.
            if (pathString == null) {
               continue;
            }
            boolean stale;
            try {
               // The file's time on disk, in seconds, is compared with the stored
               // ModificationDate; 1000 on disk against 990 indexed makes the document stale.
               long currentFileTime =
                     Files.getLastModifiedTime(Paths.get(pathString)).to(TimeUnit.SECONDS);
               long indexedFileTime = doc.getField("ModificationDate").numericValue().longValue();
               stale = (currentFileTime > indexedFileTime);
               if (stale) {
                  if (LuceneDebug.loggingEnabled()) {
                     LuceneDebug.log('\t' + pathString + ": stale (on index= " + indexedFileTime + ", on disk: " + currentFileTime + ")");
                  }
               }
            } catch (IOException e) {
               // can't get the file time on disk for some reason, treat as stale.
               if (LuceneDebug.loggingEnabled()) {
                  LuceneDebug.log('\t' + pathString + ": stale (" + e.getMessage() + ')');
               }
               stale = true;
            }
            if (stale) {
               staleCount++;
               // tryDeleteDocument returns -1 when it cannot delete through this reader, which is
               // treated as an error.
               if (indexWriter.tryDeleteDocument(indexReader, i) == -1L) {
                  throw new RuntimeException("indexReader must be near real-time");
               }
               needsCommit = true;
            } else {
               nonStale.add(pathString);
            }
         }
      }
      if (LuceneDebug.loggingEnabled()) {
         LuceneDebug.log("found " + staleCount + " stale files, " + nonStale.size() + " non-stale files");
      }
      // The reader is closed before the commit, which makes the deletions durable.
      indexReader.close();

      finalizeWrites();

      // Returns the paths of documents that are still current; stale ones have been deleted and
      // can be added again.
      return nonStale.toArray(new String[0]);
   }

   /**
    * The ids must match the writer's current near-real-time view. numDocs -1 means every entry of
    * scoreDocs, so 5 entries give 5 deletion attempts. The result of each attempt is not checked,
    * and the changes are committed at once.
    */
   public synchronized void delete(ScoreDoc[] scoreDocs, int numDocs) throws IOException {
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      IndexReader indexReader = DirectoryReader.open(indexWriter);

      if (numDocs == -1) {
         numDocs = scoreDocs.length;
      }
      for (int i = 0; i < numDocs; i++) {
         indexWriter.tryDeleteDocument(indexReader, scoreDocs[i].doc);
      }
      needsCommit = true;
      indexReader.close();
      finalizeWrites();
   }

   /**
    * remove from the index the document(s) matching the given ID
    */
   public void deleteById(String id) throws IOException {
      // Deleting by id needs an IdField in the metadata; the id is matched as one exact term.
      String idField = getIdField();
      if (idField == null)
         throw new RuntimeException("Deleting by id when the index has no IdField.");
      deleteByTerm(idField, id);
   }

   /**
    * Deletes every document holding the exact term and leaves the commit to the timer.
    */
   private synchronized void deleteByTerm(String name, String value) throws IOException {
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      indexWriter.deleteDocuments(new Term(name, value));
      needsCommit = true;
      postponedCommit.schedule();
   }

   /**
    * The query string gets the same replacements and parsing as a search with default options, and
    * every matching document is deleted; the timer commits the change.
    */
   public synchronized void delete(String queryString) throws IOException {
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      indexWriter.deleteDocuments(parse(queryString, new SearchContext.Builder(this).build()));
      needsCommit = true;
      postponedCommit.schedule();
   }

   /**
    * Deletes every document and commits at once.
    */
   public synchronized void truncate() throws IOException {
      ensureIndexWriter();
      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      indexWriter.deleteAll();
      needsCommit = true;
      finalizeWrites();
   }

   /**
    * Must call this to free up the JAVA resources.
    */
   @Override
   public synchronized void close() throws IOException {
      // The result cache is closed before the Lucene index. Removing the registry entry under the
      // class lock means a later of() on this path opens a new instance.
      resultCache.close();
      luceneIndex.close();
      synchronized (TextSearchIndex.class) {
         instances.remove(directoryPath);
      }
   }

   /**
    * Package-visible monitor that serializes the lazy schema load.
    */
   final Object schemaCreationMonitor = new Object();

   /**
    * Loaded from the directory on first use, which the constructor makes. Callers block on the
    * monitor while it loads.
    */
   public Schema getSchema() {
      // The schema is read from the directory with the metadata synonyms; load errors are rethrown
      // unchecked and leave schema null, so the next call tries again.
      synchronized (schemaCreationMonitor) {
         if (schema == null) {
            try {
               schema = new Schema(directoryPath, parseSynonyms(getMetadataValue("Synonyms")));
            } catch (IOException | ExprFormatException e) {
               throw new RuntimeException(e);
            }
         }
      }
      return schema;
   }


   public Analyzer getQueryAnalyzer() {
      return schema.getQueryAnalyzer();
   }

   /**
    * Loads the schema if needed before returning its indexing analyzer.
    */
   public Analyzer getIndexAnalyzer() {
      return getSchema().getIndexAnalyzer();
   }

   public String getDirectory() {
      return directoryPath.toString();
   }

   public Path getPath() {
      return directoryPath;
   }

   /**
    * The delay is given to the timer in milliseconds, so Duration.ofSeconds(5) gives 5000;
    * toIntExact throws ArithmeticException beyond Integer.MAX_VALUE milliseconds.
    */
   public void setCommitDelay(Duration commitDelay) {
      postponedCommit.setActionDelay(Math.toIntExact(commitDelay.toMillis()));
   }

   /**
    * Before any indexing, the name is stored and checked later by ensureSimilarity; afterwards
    * only the model already in use is accepted. A similarity that ensureSimilarity has already
    * created is kept even if the name changes.
    */
   public void setRankingModel(String rankingModel) {
      if (indexingDoneOrInProgress) {
         if (!rankingModel.equals(this.rankingModel)) {
            throw new IllegalStateException("The ranking model cannot be set after the indexing operation has been performed.");
         }
      } else {
         this.rankingModel = rankingModel;
      }
   }

   /**
    * Returns the newest modification time, in milliseconds, of the top-level files in every
    * attached directory, or -1 when none is found; directories that cannot be listed are skipped.
    */
   public synchronized long getLastModifiedDate() {
      long lastModified = -1L;
      for (Path dir : paths) {
         File[] files = dir.toFile().listFiles();
         if (files == null) {
            continue;
         }
         for (File f : files) {
            long lm = f.lastModified();
            if (lm > lastModified) { lastModified = lm; }
         }
      }
      return lastModified;
   }

   /**
    * returns all the terms for the given field in the index.
    *
    * @param field the name of the field.
    * @return a Collection of Strings.
    */
   public Collection<String> getTerms(String field) throws IOException {
      // Collects the term texts of the field from every segment into a set, so a term present in
      // several segments appears once; segments without the field are skipped and the order is
      // unspecified.
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         Collection<String> terms = new HashSet<>();
         for (LeafReaderContext ctx : acquiredSearcher.getReader().leaves()) {
            Terms t = ctx.reader().terms(field);
            if (t == null) {
               continue;
            }
            TermsEnum termsEnum = t.iterator();
            BytesRef br;
            while ((br = termsEnum.next()) != null) {
               terms.add(br.utf8ToString());
            }
         }
         return terms;
      }
   }

   /**
    * returns all the terms for the given field in the index.
    *
    * @param field the name of the field.
    * @return a String array.
    */
   public String[] getTermsAsExpr(String field) throws IOException {
      // Same terms as getTerms, copied into an array.
      return getTerms(field).toArray(new String[0]);
   }

   /**
    * finds how many times that term occurs in the whole index.
    *
    * @param field the name of the field
    * @param text  the text that forms the term.
    * @return the term frequency.
    */
   public long getTermFrequency(String field, String text) throws IOException {
      // totalTermFreq counts every occurrence across all documents, so a term used twice in each
      // of 3 documents gives 6.
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         return acquiredSearcher.getReader().totalTermFreq(new Term(field, text));
      }
   }

   /**
    * Number of distinct terms of the field.
    */
   public int getTermCount(String field) throws IOException {
      return getTermFrequencies(field).size();
   }

   /**
    * Sends List[Rule[term, documentCount], ...] straight to the link; beginManual tells J/Link
    * that this method writes its own result.
    */
   public void getTermFrequenciesAsExpr(String field) throws IOException, MathLinkException{
      Map<String, Integer> freqs = getTermFrequencies(field);

      KernelLink link = StdLink.getLink();
      link.beginManual();
      link.putFunction("List", freqs.size());
      for (Map.Entry<String, Integer> e : freqs.entrySet()) {
         link.putFunction("Rule", 2);
         link.put(e.getKey());
         link.put(e.getValue());
      }
   }

   /**
    * Document frequencies are summed per term across segments, so 3 documents in one segment and 2
    * in another give 5; Lucene's docFreq also counts deleted documents until they are merged away.
    */
   public Map<String, Integer> getTermFrequencies(String field) throws IOException {
      Map<String, Integer> freqs = new HashMap<>();

      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         for (LeafReaderContext ctx : acquiredSearcher.getReader().leaves()) {
            Terms terms = ctx.reader().terms(field);
            if (terms == null) {
               continue;
            }
            TermsEnum termsEnum = terms.iterator();
            BytesRef br;
            while ((br = termsEnum.next()) != null) {
               freqs.merge(br.utf8ToString(), termsEnum.docFreq(), Integer::sum);
            }
         }
         return freqs;
      }
   }


   /**
    * returns the BM25-style idf of the term:
    * log(1 + (maxDoc - df + 0.5) / (df + 0.5)).
    */
   public float getIdf(String field, String value) throws IOException {
      // Pending writes are committed first so new documents count in the statistics.
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher as = luceneIndex.acquireSearcher()) {
         IndexSearcher searcher = as.get();
         // For maxDoc 100 and df 9: log(1 + 91.5 / 9.5) = log(10.63), about 2.364.
         CollectionStatistics collectionStats = searcher.collectionStatistics(field);
         Term term = new Term(field, value);
         // TermStates gathers the term's statistics from all segments, so docFreq is index-wide.
         TermStates termStates = TermStates.build(searcher.getTopReaderContext(), term, true);
         long df = termStates.docFreq();
         return (float) Math.log(1 + (collectionStats.maxDoc() - df + 0.5D) / (df + 0.5D));
      }
   }

   /**
    * Returns term frequency as an int.
    *
    * @param field the name of the field
    * @param value the text that forms the term
    * @param doc   an integer index corresponding to a particular document in the
    *              index.
    * @return how often the term occurs in that document.
    * @throws IOException
    */
   public int getTermFrequency(String field,
                               String value,
                               int doc) throws IOException {
      // doc is a global document id in the current searcher's reader.
      return getTermFrequency(doc, new Term(field, value));
   }

   /**
    * Uses the searcher as it stands, without committing pending writes.
    */
   public int getTermFrequency(int doc, Term term) throws IOException {
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         return getTermFrequency(doc, term, acquiredSearcher.getReader());
      }
   }

   /**
    * ReaderUtil.subIndex finds the segment holding the global id, and the id is then made local to
    * that segment. With docBase 100, doc 105 is local 5; if advance lands on 7 instead, the
    * document lacks the term and 0 is returned.
    */
   static int getTermFrequency(int doc, Term term, IndexReader indexReader) throws IOException {
      List<LeafReaderContext> leaves = indexReader.leaves();
      int leafIndex = ReaderUtil.subIndex(doc, leaves);
      LeafReaderContext ctx = leaves.get(leafIndex);
      PostingsEnum postings = ctx.reader().postings(term);
      if (postings == null) {
         return 0;
      }
      // postings are per segment, so use the segment-local doc id
      int localDoc = doc - ctx.docBase;
      int advanced = postings.advance(localDoc);
      if (advanced == DocIdSetIterator.NO_MORE_DOCS || advanced != localDoc) {
         // this doc doesn't contain this term
         return 0;
      }
      return postings.freq();
   }

   /**
    * Returns the tokens the query analyzer produces for the text, one list per
    * position; further entries of a position's list are synonyms.
    *
    * @param field string
    * @param text  string
    * @return list of token lists
    */
   public List<List<String>> analyzeThis(String field,
			   String text) throws IOException {
      // Groups tokens by position: a token with increment 0 joins the list of the position before
      // it, so a synonym filter mapping "car" to "auto" gives [[car, auto]] for "car".
      List<List<String>> terms = new ArrayList<>();
      Analyzer analyzer = getSchema().getQueryAnalyzer();
      try (TokenStream ts = analyzer.tokenStream(field, text)) {
         // The TokenStream contract requires reset before the first incrementToken.
         ts.reset();
         CharTermAttribute charTermAtt = ts.getAttribute(CharTermAttribute.class);
         PositionIncrementAttribute posIncAtt = ts.getAttribute(PositionIncrementAttribute.class);
         while (ts.incrementToken()) {
            String term = charTermAtt.toString();
            if (posIncAtt.getPositionIncrement() == 0) {
               // the current word is the same position as the previous one ->
               // synonym
               terms.get(terms.size() - 1).add(term);
            } else {
               List<String> l = new ArrayList<>();
               l.add(term);
               terms.add(l);
            }
         }
         ts.end(); // Perform end-of-stream operations, e.g. set the final offset.
      }
      return terms;
   }

   public void analyzeThisAsExpr(String field,
			   String text) throws IOException, MathLinkException{
      // Positions with one token are sent as a bare string and others as a list, so [[car, auto],
      // [red]] becomes {{"car", "auto"}, "red"}.
      List<List<String>> terms = analyzeThis(field, text);
      KernelLink link = StdLink.getLink();
      link.beginManual();
      link.putFunction("List", terms.size());
      for (List<String> term : terms) {
         if (term.size() == 1)
            link.put(term.get(0));
         else {
            link.putFunction("List", term.size());
            for (String t : term)
               link.put(t);
         }
      }
   }

   /**
    * Uses a fixed CJK analyzer with English stop words, independent of any schema; both the
    * analyzer and the stream are closed by the try. For example "the cat" gives ["cat"].
    */
   public static String[] analyzeThisForQueryParser(String str) throws IOException {
      List<String> res = new ArrayList<>();
      try (Analyzer analyzer = new CJKAnalyzer(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
           TokenStream ts = analyzer.tokenStream(null, str)) {
         CharTermAttribute termAttr = ts.addAttribute(CharTermAttribute.class);
         ts.reset();
         while (ts.incrementToken()) {
            res.add(termAttr.toString());
         }
         ts.end();
      }
      return res.toArray(new String[0]);
   }

   public void getAllStoredFieldsText(
         Set<String> fields, BiConsumer<String, String> consumer
   ) throws IOException {
      // canonicalize stored fields names in this index; build pairs
      String[][] ff = new String[fields.size()][];
      // Each pair holds the name the caller asked for and the schema's canonical stored name, so
      // values read under the canonical name are reported under the requested one.
      int i = 0;
      Set<String> canonicalFields = new HashSet<>();
      for(String f : fields) {
         ff[i] = new String[2];
         ff[i][0] = f; String c = getSchema().canonicalize(f); ff[i][1] = c;
         canonicalFields.add(c);
         i++;
      }
      // Collects per segment: doc is local to the current leaf reader, which is why the reader is
      // swapped in doSetNextReader.
      Collector collector = new SimpleCollector() {
         private LeafReader reader;
         @Override
         protected void doSetNextReader(LeafReaderContext context) {
            reader = context.reader();
         }
         @Override
         public void collect(int doc) throws IOException {
            // Only the canonical fields are loaded, and every stored value of a multi-valued field
            // is passed to the consumer.
            Document d = reader.document(doc, canonicalFields);
            for(String[] z : ff) {
               for (IndexableField f : d.getFields(z[1])) {
                  consumer.accept(z[0], f.stringValue());
               }
            }
         }
         @Override
         public ScoreMode scoreMode() {
            // No scores are computed since every document is simply visited.
            return ScoreMode.COMPLETE_NO_SCORES;
         }
      };
      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
        // MatchAllDocsQuery visits every live document after the pending writes were committed.
        acquiredSearcher.get().search(
                new MatchAllDocsQuery(), collector
        );
      }
   }

   @Override
   public String toString() {
      return "TextSearchIndex@" + directoryPath;
   }

   /**
    * Starts a low-priority daemon thread that runs each of 7 fixed terms 9 times (i from 1 to 9),
    * 63 searches in all, and writes the first 10 results of each into a loopback link that is then
    * closed and discarded. Any exception is printed and ends the thread.
    */
   public void warmUp() {
      Thread warmUpThread = new Thread("TextSearch warm up") {
         @Override
         public void run() {
            try {
               try {
                  // setPriority can throw a SecurityException, which is ignored so the warm-up
                  // still runs.
                  setPriority(Thread.MIN_PRIORITY);
               } catch (Exception ignored) {
               }
               for (String term : new String[]{ "function", "plot", "series", "coordinates", "integer", "fraction", "simplify"}) {
                  Expr q = EUtil.newQStringExpr(null, term);
                  for (int i = 1; i < 10; i++) {
                     // Each result is closed, so its searcher is released.
                     try (SearchResult result = TextSearchIndex.this.search(q, null)) {
                        LoopbackLink ml = MathLinkFactory.createLoopbackLink();
                        try {
                           result.getResultsAsExpr(0, 10, false, null, ml);
                        } finally {
                           ml.close();
                        }
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      };
      // A running thread cannot be made a daemon, so this is set before it starts.
      warmUpThread.setDaemon(true);
      warmUpThread.start();
   }

   /**
    * A term's number in the Lunr export, assigned in the order terms are first met, and its idf.
    */
   static class TermInfo {
      final int index;
      final float idf;


      public TermInfo(int index, float idf) {
         this.index = index;
         this.idf = idf;
      }
   }

   /**
    * Writes the index to the link as an Association in Lunr's serialized index shape:
    * fieldVectors, fields, invertedIndex, pipeline and version. Every searchable field other than
    * refField must use Porter stemming and drop stop words, documents need term vectors, and each
    * live document needs a unique refField value; otherwise a RuntimeException stops the export.
    */
   public void toLunrJSON(String refField) throws MathLinkException, IOException {

      finalizeWrites();
      try (LuceneIndex.AcquiredSearcher acquiredSearcher = luceneIndex.acquireSearcher()) {
         Collection<String> tmp = getSchema().getSearchableFieldNames();
         // The reference field names documents and is not itself exported as a searchable field.
         tmp.remove(refField);
         for (String field : tmp) {
            FieldDefinition fd = getSchema().requireFieldDefinition(field);
            if (!"Porter".equals(fd.getStemmingMethod()))
               throw new RuntimeException("field " + field + " does not use the Porter stemming method");
            if (!fd.deleteStopWords())
               throw new RuntimeException("field " + field + " does not delete stop words");
         }
         final String[] fields = tmp.toArray(new String[0]);

         Map<String, TermInfo> terms = new TreeMap<>();

         // Document names indexed by global id; deleted documents keep null, which later keeps
         // them out of the inverted index.
         String[] documentNames = new String[acquiredSearcher.getReader().maxDoc()];


         KernelLink link = StdLink.getLink();
         link.beginManual();
         link.putFunction("Association", 5);
         {
            link.putFunction("Rule", 2);
            {
               link.put("fieldVectors");
               // The header count is live documents times fields, since every live document writes
               // exactly one vector per field.
               link.putFunction("List", acquiredSearcher.getReader().numDocs() * fields.length);

               Map<String, Float> averageFieldLength = new HashMap<>();
               for (String field : fields) {
                  // Average length per field is the total token count divided by the number of
                  // documents having it, so 1000 tokens in 200 documents give 5.
                  averageFieldLength.put(field, (float) acquiredSearcher.getReader().getSumTotalTermFreq(field) / acquiredSearcher.getReader().getDocCount(field));
               }

               // Stored-field visitor that loads only refField and keeps its string value.
               final class GetNameVisitor extends StoredFieldVisitor {
                  String documentName;

                  public Status needsField(FieldInfo fieldInfo) {
                     return fieldInfo.name.equals(refField) ? Status.YES : Status.NO;
                  }

                  public void stringField(FieldInfo fieldInfo, byte[] value) {
                     documentName = new String(value, StandardCharsets.UTF_8);
                  }
               }
               GetNameVisitor visitor = new GetNameVisitor();
               int index = 0;
               for (LeafReaderContext ctx : acquiredSearcher.getReader().leaves()) {
                  LeafReader r = ctx.reader();
                  Bits liveDocs = r.getLiveDocs();
                  for (int i = 0; i < r.maxDoc(); i++) {
                     if (liveDocs == null || liveDocs.get(i)) {
                        visitor.documentName = null;
                        r.document(i, visitor);
                        if (visitor.documentName == null)
                           throw new RuntimeException("document with no " + refField + "value");
                        // Global id = segment-local id plus the segment's docBase; a name already
                        // set for that id means a duplicate refField value.
                        int docId = i + ctx.docBase;
                        if (documentNames[docId] != null)
                           throw new RuntimeException("field " + refField + " have duplicate values");
                        documentNames[docId] = visitor.documentName;

                        Fields termVectors = r.getTermVectors(i);
                        if (termVectors == null) {
                           throw new RuntimeException("The index needs to have term vectors in order to be exported to Lunr");
                        }
                        // Live document count used as N in the idf formula.
                        int documentCount = acquiredSearcher.getReader().numDocs();
                        for (String fieldName : fields) {
                           link.putFunction("List", 2);
                           {
                              link.put(fieldName + '/' + documentNames[docId]);

                              Terms t = termVectors.terms(fieldName);
                              if (t == null) {
                                 // A field missing from this document's term vectors still gets
                                 // its entry, an empty vector, so the header count stays right.
                                 link.putFunction("List", 0);
                                 continue;
                              }

                              float fieldLength = t.getSumTotalTermFreq();

                              List<Map.Entry<Integer, BigDecimal>> termScores = new ArrayList<>();

                              TermsEnum termsEnum = t.iterator();
                              BytesRef br;
                              while ((br = termsEnum.next()) != null) {
                                 String term = br.utf8ToString();
                                 TermInfo ti = terms.get(term);
                                 // idf is computed once per term, the first time it is met, from
                                 // document frequencies summed over all exported fields; Math.abs
                                 // keeps x positive when that sum exceeds the document count. With
                                 // 100 documents and 9 matches x = 91.5 / 9.5, about 9.63, and idf
                                 // = ln(10.63), about 2.364; with 10 documents and 30 matches x is
                                 // about -0.639 and idf = ln(1.639), about 0.494.
                                 if (ti == null) {
                                    int documentsWithTerm = 0;
                                    for (String fn : fields) {
                                       documentsWithTerm += acquiredSearcher.getReader().docFreq(new Term(fn, term));
                                    }
                                    float x = (documentCount - documentsWithTerm + 0.5f) / (documentsWithTerm + 0.5f);
                                    float idf = (float) Math.log(1.0f + Math.abs(x));
                                    ti = new TermInfo(index++, idf);
                                    terms.put(term, ti);
                                 }

                                 // BM25 term weight with k1 1.2 and b 0.75. With idf 2.364, tf 2,
                                 // field length 10 and average 5, the denominator is 1.2 * (0.25 +
                                 // 1.5) + 2 = 4.1, and the score is 2.364 * 4.4 / 4.1, about
                                 // 2.537.
                                 float k1 = 1.2f;
                                 float b = 0.75f;
                                 float tf = termsEnum.totalTermFreq();
                                 float score =
                                       ti.idf
                                             * ((k1 + 1) * tf)
                                             /
                                             (
                                                   k1 * (
                                                         1 -
                                                               b +
                                                               b * (fieldLength / averageFieldLength.get(fieldName))
                                                   )
                                                         +
                                                         tf
                                             );
                                 // Rounded to three decimals, then written as a BigDecimal with
                                 // scale 4; 2.537f becomes 2.5370.
                                 score = Math.round(score * 1000f) / 1000f;
                                 termScores.add(new AbstractMap.SimpleImmutableEntry<>(ti.index, new BigDecimal(score).setScale(4, RoundingMode.HALF_DOWN)));
                              }
                              // The vector is a flat list that alternates term index and score, in
                              // ascending term index order, as lunr.js walks it.
                              termScores.sort(Map.Entry.comparingByKey());
                              link.putFunction("List", termScores.size() * 2);
                              for (Map.Entry<Integer, BigDecimal> e : termScores) {
                                 link.put(e.getKey());
                                 link.put(e.getValue());
                              }
                           }
                        }
                     }
                  }
               }
            }
            // Lists the exported field names in the same order as the vectors.
            link.putFunction("Rule", 2);
            {
               link.put("fields");
               link.putFunction("List", fields.length);
               for (String fn : fields) link.put(fn);
            }
            // Terms come out in the TreeMap's sorted order. For each term, every field maps the
            // names of documents containing it to empty associations, and _index gives the term's
            // number from the vectors.
            link.putFunction("Rule", 2);
            {
               link.put("invertedIndex");
               link.putFunction("List", terms.size());
               for (Map.Entry<String, TermInfo> e : terms.entrySet()) {
                  link.putFunction("List", 2);
                  link.put(e.getKey());
                  link.putFunction("Association", fields.length + 1);
                  {
                     link.putFunction("Rule", 2);
                     link.put("_index");
                     link.put(e.getValue().index);
                     for (String fieldName : fields) {
                        link.putFunction("Rule", 2);
                        link.put(fieldName);
                        List<String> docs = new ArrayList<>();
                        Term t = new Term(fieldName, e.getKey());
                        for (LeafReaderContext ctx : acquiredSearcher.getReader().leaves()) {
                           PostingsEnum postings = ctx.reader().postings(t);
                           if (postings == null) {
                              continue;
                           }
                           int i;
                           while ((i = postings.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                              int docId = i + ctx.docBase;
                              // Postings may still list deleted documents, whose names were never
                              // set, so those are left out.
                              if (documentNames[docId] != null) {
                                 docs.add(documentNames[docId]);
                              }
                           }
                        }
                        link.putFunction("Association", docs.size());
                        for (String n : docs) {
                           link.putFunction("Rule", 2);
                           link.put(n);
                           link.putFunction("Association", 0);
                        }
                     }
                  }
               }
            }
            // Names the single pipeline step the exported index expects, matching the Porter
            // stemming required above.
            link.putFunction("Rule", 2);
            {
               link.put("pipeline");
               link.putFunction("List", 1);
               link.put("stemmer");
            }
            link.putFunction("Rule", 2);
            {
               // Format version written with the exported index.
               link.put("version");
               link.put("2.1.5");
            }
         }
      }
   }

   /**
    * A separate writer works on this index's base directory through a wrapper that hard-links
    * copied files where it can. It adds the committed segments of the other indices' base
    * directories and merges everything into one segment; closing the writer commits, since the
    * config sets commit on close.
    */
   public void merge(TextSearchIndex... indices) throws IOException {
      Directory mergedIndex = new HardlinkCopyDirectoryWrapper(luceneIndex.getBaseDirectory());

      try (IndexWriter writer = new IndexWriter(mergedIndex, createIndexWriterConfig())) {
         Directory[] directories = new Directory[indices.length];
         for (int i = 0; i < indices.length; i++) {
            directories[i] = indices[i].luceneIndex.getBaseDirectory();
         }
         writer.addIndexes(directories);
         writer.forceMerge(1);
      }
   }

   /**
    * Merges the index down to a single segment and commits.
    * @throws IOException
    */
   public synchronized void optimize() throws IOException {
      // Pending changes are committed before the merge so the merged segment includes them.
      finalizeWrites();
      // Only the writer is opened here; the schema's start-indexing step in ensureIndexWriter is
      // not needed for a merge.
      luceneIndex.ensureWriter();

      IndexWriter indexWriter = luceneIndex.getIndexWriter();
      // Merging down to one segment rewrites all segments into a single one.
      indexWriter.forceMerge(1);

      // The merge counts as a pending change, so the closing finalizeWrites commits it.
      needsCommit = true;
      finalizeWrites();
   }
}
