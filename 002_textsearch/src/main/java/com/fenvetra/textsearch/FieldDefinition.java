/*
 * Describes one index field, built from a list of key/value option expressions or from a map of
 * option values. It keeps the field's flags, weight, language and its query and index analyzers,
 * and turns values into Lucene fields and stored Lucene fields back into Expr or Java values. Each
 * constructor fills the flags through the FieldOption registry and then picks analyzers by field
 * type: fixed ones, a keyword analyzer for untokenized fields, or factory-built ones. Indexing
 * enters at createLuceneFieldsWithValue, which dispatches through TextSearchFieldType back into
 * the private create helpers and repeats that for each copy-to field. Sort fields, function value
 * sources and double value sources are derived from the same type and the doc-values flag.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.path.ReversePathHierarchyTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.BytesRefFieldSource;
import org.apache.lucene.queries.function.valuesource.ConstValueSource;
import org.apache.lucene.queries.function.valuesource.DoubleFieldSource;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedSetSortField;
import org.apache.lucene.search.suggest.document.SuggestField;
import org.apache.lucene.spatial3d.Geo3DDocValuesField;
import org.apache.lucene.spatial3d.Geo3DPoint;
import org.apache.lucene.spatial3d.geom.GeoPoint;
import org.apache.lucene.spatial3d.geom.PlanetModel;
import org.apache.lucene.util.BytesRef;

/**
 * Instances are filled during construction; afterwards only the copy-to list, the cached Lucene
 * field type and the lazily built tokenizing analyzer change.
 */
public class FieldDefinition {

    private final String name;
    private final TextSearchFieldType textSearchFieldType;
    /**
     * Every constructor path sets both analyzers. Keyword and NORMALIZED_TITLE fields share one
     * instance for both sides, while DOMAIN and factory-built fields get two different analyzers.
     */
    private final Analyzer queryAnalyzer;
    private final Analyzer indexAnalyzer;
    /**
     * Stays null until the first call of getTokenizingQueryAnalyzer, which builds it under the
     * instance lock.
     */
    private Analyzer tokenizingQueryAnalyzer;

    /**
     * These flags start false and are set only through the registered options or the per-type
     * overrides in the Expr constructor; createLuceneFieldType and the create helpers read them
     * when building fields.
     */
    private boolean tokenized;
    private boolean stored;
    private boolean searchable;
    private boolean camelCaseMatching;
    private boolean ignoreCase;
    private boolean deleteStopWords;
    private boolean storeTermVectors;
    private boolean bulkRetrievalOptimized;
    /**
     * Starts true and stays true when the SearchedByDefault option is given as Automatic, Null or
     * None; NORMALIZED_TITLE and DOMAIN force it to false.
     */
    private boolean searchedByDefault = true;
    private boolean omitTermFreqAndPositions = false;
    private boolean supportCompletionQueries = false;

    /**
     * Set by the Weight option, whose Double value is narrowed to float.
     */
    private float weight = 1.0f;

    /**
     * Language of the field's text, passed to the analyzer factory.
     */
    private String language;

    /**
     * Null when the option is absent. A value that EUtil.isNone accepts is kept as the string
     * "None", the symbols Automatic and Null become "Automatic", and NORMALIZED_TITLE and DOMAIN
     * reset it to null.
     */
    private String stemmingMethod;

    /**
     * Stored from the CopyFrom option and read here only through getCopyFrom.
     */
    private String copyFrom;
    /**
     * Null means the option was not given; createLuceneFieldType then omits norms only for
     * untokenized fields.
     */
    private Boolean lengthWeighted;
    /**
     * Chooses sorted-set instead of sorted doc values and a SortedSetSortField for sorting, so a
     * document may hold several values.
     */
    private boolean isList = false;
    private boolean storeOffsets = false;
    private boolean removePunctuation = true;
    private boolean facet = false;

    /** Other fields that also receive the values of this field. */
    private List<FieldDefinition> copyToFieldDefinitions;

    /**
     * Appended to the field name for suggestion entries, so completions live in their own field;
     * "title" becomes "title-$completion$".
     */
    static final String COMPLETION_FIELD_SUFFIX = "-$completion$";

    /**
     * Built once by createLuceneFieldType and frozen, then shared by every Field this definition
     * creates.
     */
    private FieldType luceneFieldType;

    /**
     * Passed unchanged to the analyzer factory; the map constructor leaves it null.
     */
    private final List<List<String>> synonyms;

    /**
     * Each constant carries the display name that fromString matches. Constants with a body
     * override asExpr and asObject to decode a stored field, and createLuceneFieldsWithValue to
     * pick the FieldDefinition helper that builds fields; constants without a body use the string
     * defaults at the end of the enum.
     */
    public enum TextSearchFieldType {
        TEXT("Text") {
            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {
                // TEXT accepts either a whole String or a Reader for streamed text; any other
                // value type throws.
                if (fieldValue instanceof String)
                    return fieldDef.createStringLuceneFieldsWithValue((String) fieldValue);

                if (fieldValue instanceof Reader)
                    return fieldDef.createReaderLuceneFieldsWithValue((Reader) fieldValue);

                throw new IllegalArgumentException("fieldValue=" + fieldValue);
            }
        },
        /**
         * Uses the string defaults for reading and indexing.
         */
        STRING("String"),
        DATETIME("DateTime") {
            @Override
            public Expr asExpr(IndexableField f) {
                // The stored long is seconds since the epoch, and 0 reads as Null; 86400 becomes
                // FromUnixTime[86400].
                long value = f.numericValue().longValue();
                return value == 0 ? Expr.SYM_NULL : EUtil.newExpr("FromUnixTime", new Expr(value));
            }

            @Override
            public Date asObject(IndexableField f) {
                long value = f.numericValue().longValue();
                // Multiplies by 1000 because Date counts milliseconds while the index holds
                // seconds; 86400 becomes a Date at 86400000 ms.
                return value == 0 ? null : new Date(value * 1000);
            }

            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {
                // Values are normalized to epoch seconds first, so a Long, a Date, an ISO string
                // or an Instant are all accepted.
                return fieldDef.createLongLuceneFieldsWithValue(prepareSingleDateTimeValue(fieldValue));
            }
        },
        DATE("Date") {
            @Override
            public Expr asExpr(IndexableField f) {
                // An example: a stored 86400 reads as DateObject[{1970, 1, 2}]; Calendar months
                // are zero-based, so one is added below.
                GregorianCalendar cal = asCalendar(f);

                if (cal == null) return Expr.SYM_NULL;

                return EUtil.newExpr(
                        "DateObject",
                        EUtil.newExpr(
                                "List",
                                new Expr(cal.get(Calendar.YEAR)),
                                new Expr(cal.get(Calendar.MONTH) + 1),
                                new Expr(cal.get(Calendar.DAY_OF_MONTH))));
            }

            @Override
            public Date asObject(IndexableField f) {
                GregorianCalendar cal = asCalendar(f);
                return cal == null ? null : cal.getTime();
            }

            // Reads the epoch seconds in GMT, so the calendar day does not move with the default
            // time zone of the JVM; 0 yields null.
            private GregorianCalendar asCalendar(IndexableField f) {
                GregorianCalendar cal;
                long value = f.numericValue().longValue();
                if (value == 0) {
                    cal = null;
                } else {
                    cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(value * 1000);
                }
                return cal;
            }

            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {
                return fieldDef.createLongLuceneFieldsWithValue(prepareSingleDateTimeValue(fieldValue));
            }
        },
        INTEGER("Integer") {
            @Override
            public Expr asExpr(IndexableField f) {
                return new Expr(f.numericValue().longValue());
            }

            @Override
            public Number asObject(IndexableField f) {
                long l = f.numericValue().longValue();
                // Values strictly inside the int range narrow to Integer and others stay Long: 5
                // returns Integer 5, 3000000000 returns a Long, and so do exactly
                // Integer.MIN_VALUE and Integer.MAX_VALUE.
                if (l > Integer.MIN_VALUE  && l < Integer.MAX_VALUE ) return (int) l;
                return l;
            }

            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {
                // Any Number is accepted: a Long is used as it is, others go through longValue, so
                // a Double 2.9 is indexed as 2. A non-Number throws ClassCastException.
                return fieldDef.createLongLuceneFieldsWithValue(fieldValue instanceof Long ? (Long)fieldValue : ((Number)fieldValue).longValue());
            }
        },
        REAL("Real") {
            @Override
            public Expr asExpr(IndexableField f) {
                return new Expr(f.numericValue().doubleValue());
            }

            @Override
            public Double asObject(IndexableField f) {
                return f.numericValue().doubleValue();
            }

            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {
                // The value must already be a Double; an Integer throws ClassCastException here.
                return fieldDef.createDoubleLuceneFieldWithValue((Double) fieldValue);
            }
        },
        BOOLEAN("Boolean") {
            @Override
            public Expr asExpr(IndexableField f) {
                // Only the first character is checked, so any text starting with N, F or T
                // decodes; anything else throws.
                switch (f.stringValue().charAt(0)) {
                    case 'N':
                        return Expr.SYM_NULL;
                    case 'F':
                        return Expr.SYM_FALSE;
                    case 'T':
                        return Expr.SYM_TRUE;
                    default:
                        throw new RuntimeException("invalid boolean value " + f.stringValue());
                }
            }

            // Booleans are indexed as "T", "F" or "N" (for None), so that False and None
            // can be told apart.
            @Override
            public Boolean asObject(IndexableField f) {
                switch (f.stringValue().charAt(0)) {
                    case 'N':
                        return null;
                    case 'F':
                        return false;
                    case 'T':
                        return true;
                    default:
                        throw new RuntimeException("invalid boolean value " + f.stringValue());
                }
            }

            @Override
            protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) throws IOException {
                if (fieldValue instanceof Boolean) {
                    // A Boolean becomes "T" or "F" before the string path; other values, such as
                    // an already encoded "N", go to the string path unchanged.
                    return super.createLuceneFieldsWithValue(fieldDef, toIndexedBoolean((Boolean) fieldValue));
                }
                return super.createLuceneFieldsWithValue(fieldDef, fieldValue);
            }

            private String toIndexedBoolean(Boolean b) {
                if (b == null)
                    return "N";
                return b ? "T" : "F";
            }
        },
        GEOPOSITION("GeoPosition") {
            @Override
            public Expr asExpr(IndexableField f) {
                // Builds GeoPosition[{latitude, longitude}] from the parsed stored text.
                LatLng p = asObject(f);
                return EUtil.newExpr("GeoPosition", EUtil.newExpr("List", new Expr(p.latitude), new Expr(p.longitude)));
            }

            @Override
            public LatLng asObject(IndexableField f) {
                // Expects the LatLng.toString form that createGeoPointLuceneFieldWithValue writes
                // as its stored field.
                return LatLng.parse(f.stringValue());
            }

            @Override
            public List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) {

                // The value must be a LatLng; other types throw ClassCastException.
                return fieldDef.createGeoPointLuceneFieldWithValue((LatLng) fieldValue);
            }
        },

        /**
         * These types are read and indexed as strings; how their text is analyzed is decided in
         * the constructor.
         */
        FILEPATH("FilePath"),
        FILENAME("FileName"),
        FILEEXTENSION("FileExtension"),
        TITLE("Title"),
        BODY("Body"),
        AUTHOR("Author"),
        DOMAIN("Domain"),
        NORMALIZED_TITLE("NormalizedTitle");

        /**
         * Display name used by fromString, distinct from the constant's name(); NORMALIZED_TITLE
         * has "NormalizedTitle".
         */
        public final String name;

        TextSearchFieldType(String name) {
            this.name = name;
        }

        public Expr asExpr(IndexableField f) {
            return new Expr(f.stringValue());
        }

        public Object asObject(IndexableField f) {
            return f.stringValue();
        }

        /**
         * The default requires a String value and builds fields through
         * createStringLuceneFieldsWithValue.
         */
        protected List<IndexableField> createLuceneFieldsWithValue(FieldDefinition fieldDef, Object fieldValue) throws IOException {
            return fieldDef.createStringLuceneFieldsWithValue((String) fieldValue);
        }

        /**
         * Matches the display name ignoring case: "datetime" gives DATETIME, "NormalizedTitle"
         * gives NORMALIZED_TITLE, but "Normalized_Title" and null give null, which the Expr
         * constructor reports as an unsupported type.
         */
        public static TextSearchFieldType fromString(String text) {
            if (text != null) {
                for (TextSearchFieldType b : TextSearchFieldType.values()) {
                    if (text.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    /**
     * One entry of the option registry: it turns an option's Expr into a typed value with
     * importExpr and hands that value to its setter lambda. The optional flag decides whether
     * Automatic, Null or None are allowed as the value.
     */
    abstract static class FieldOption<T> {
        public final String name;
        private final boolean optional;
        private final BiConsumer<FieldDefinition, T> setter;

        /**
         * Keyed by option name and filled by the static block of FieldDefinition during class
         * initialization; lookups come only after that.
         */
        private final static Map<String, FieldOption<?>> options = new HashMap<>();

        private static void add(FieldOption<?> fd) {
            options.put(fd.name, fd);
        }

        /**
         * An unknown key throws, so one misspelled option makes the whole field definition fail.
         */
        private static FieldOption<?> get(String optionName) {
            final FieldOption<?> fieldOption = options.get(optionName);
            if (fieldOption == null)
                throw new IllegalArgumentException("Field information: Unknown field option: " + optionName);
            return fieldOption;
        }

        public FieldOption(String name, boolean optional, BiConsumer<FieldDefinition, T> setter) {
            this.name = name;
            this.optional = optional;
            this.setter = setter;
        }

        /**
         * Treats a null value or the symbols Automatic, Null and None as absent. A required option
         * then throws; an optional one returns true, so importExpr yields null and the setter
         * decides the default.
         */
        protected boolean noValue(Expr value) throws ExprFormatException {
            if ((value == null) || (value.symbolQ() && (
                            value.asString().equals("Automatic") ||
                                    value.asString().equals("Null") ||
                                    value.asString().equals("None")))) {
                if (!optional)
                    throw new IllegalArgumentException("Option " + name + " must have a value, but has " + value);
                return true;
            }
            return false;
        }

        protected abstract T importExpr(Expr value) throws ExprFormatException;

        /**
         * Converts first and then assigns, so a conversion error leaves the field untouched.
         */
        void set(FieldDefinition fieldDefinition, Expr value) throws ExprFormatException {
            setter.accept(fieldDefinition, importExpr(value));
        }

        /**
         * No conversion happens, so map values must already have the setter's type, such as
         * Boolean for flags and Double for Weight; a wrong type fails with ClassCastException
         * inside the setter, and a null for a flag that is assigned directly fails while unboxing.
         */
        private void setObject(FieldDefinition fieldDefinition, Object value) {
            setter.accept(fieldDefinition, (T) value);
        }
    }

    // ISO local date-time with an optional offset
    private static final DateTimeFormatter isoFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).optionalStart()
            .appendOffset("+HH:MM", "+00:00").optionalEnd().optionalStart()
            .appendOffset("+HHMM", "+0000").optionalEnd().optionalStart()
            .appendOffset("+HH", "Z").optionalEnd()
            .toFormatter(Locale.ROOT);

    /**
     * Normalizes a date or time to seconds since the epoch. A Long is taken as seconds already; a
     * Date is divided down from milliseconds, so 1500 ms gives 1; text is parsed with isoFormatter
     * and must carry an offset such as Z or +01:00, because a local date-time alone cannot form an
     * Instant and parsing then throws.
     */
    private static Long prepareSingleDateTimeValue(Object elem) {
        if (elem == null)
            return null;
        if (elem instanceof Long)
            return ((Long) elem);
        if (elem instanceof Date)
            return ((Date) elem).getTime() / 1000;
        if (elem instanceof CharSequence) {
            // The parsed Instant replaces the text so the Instant check below converts it.
            elem = isoFormatter.parse((CharSequence) elem, Instant::from);
        }
        if (elem instanceof Instant)
            return ((Instant) elem).getEpochSecond();
        throw new IllegalArgumentException(
                "Value " + elem + " is neither a Long, a Date, a String nor an Instant.");
    }

    static {
        // Registers every key the field information may hold besides Name and Type. Required
        // options only reject Automatic, Null or None as a value; a required option left out
        // entirely keeps its default. Optional setters map null to the defaults written in their
        // lambdas, so Facet given as None stays false and SearchedByDefault given as None stays
        // true.
        FieldOption.add(new BooleanFieldOption("Tokenized", false, (fd, value) -> fd.tokenized = value));
        FieldOption.add(new BooleanFieldOption("Stored", false, (fd, value) -> fd.stored = value));
        FieldOption.add(new BooleanFieldOption("Searchable", false, (fd, value) -> fd.searchable = value));
        // The Double from RealFieldOption is narrowed to float; an integer Expr is read through
        // asDouble.
        FieldOption.add(new RealFieldOption("Weight", false, (fd, value) -> fd.weight = value.floatValue()));
        FieldOption.add(new StringFieldOption("Language", false, (fd, value) -> fd.language = value));
        FieldOption.add(new BooleanFieldOption("IgnoreCase", false, (fd, value) -> fd.ignoreCase = value));
        FieldOption.add(new StringFieldWithNoneStringOption("StemmingMethod", true,
                                                                (fd, value) -> fd.stemmingMethod = value == null ? "Automatic" : value));
        FieldOption.add(new BooleanFieldOption("CamelCaseMatching", false, (fd, value) -> fd.camelCaseMatching = value));
        FieldOption.add(new BooleanFieldOption("DeleteStopWords", false, (fd, value) -> fd.deleteStopWords = value));
        FieldOption.add(new BooleanFieldOption("StoreTermVectors", false, (fd, value) -> fd.storeTermVectors = value));
        FieldOption.add(new BooleanFieldOption("BulkRetrievalOptimized", false, (fd, value) -> fd.bulkRetrievalOptimized = value));

        // options with default values
        FieldOption.add(new BooleanFieldOption("LengthWeighted", true, (fd, value) -> fd.lengthWeighted = value));
        // Null or True gives true; only an explicit False turns the field off.
        FieldOption.add(new BooleanFieldOption("SearchedByDefault", true, (fd, value) -> fd.searchedByDefault = (value == null || value)));
        FieldOption.add(new BooleanFieldOption("OmitTermFreqAndPositions", true, (fd, value) -> fd.omitTermFreqAndPositions = (value != null && value)));
        FieldOption.add(new BooleanFieldOption("SupportCompletionQueries", true, (fd, value) -> fd.supportCompletionQueries = (value != null && value)));

        FieldOption.add(new StringFieldOption("CopyFrom", true, (fd, value) -> fd.copyFrom = value));

        FieldOption.add(new BooleanFieldOption("IsList", true, (fd, value) -> fd.isList = (value != null && value)));

        FieldOption.add(new BooleanFieldOption("StoreOffsets", true, (fd, value) -> fd.storeOffsets = (value != null && value)));
        FieldOption.add(new BooleanFieldOption("RemovePunctuation", true, (fd, value) -> fd.removePunctuation = (value == null || value)));
        FieldOption.add(new BooleanFieldOption("Facet", true, (fd, value) -> fd.facet = (value != null && value)));
    }

    /**
     * Reads the value with asString unless noValue sees it as absent.
     */
    private static class StringFieldOption extends FieldOption<String> {
        public StringFieldOption(String name, boolean optional, BiConsumer<FieldDefinition, String> setter) {
            super(name, optional, setter);
        }

        @Override
        protected String importExpr(Expr value) throws ExprFormatException {
            return noValue(value) ? null : value.asString();
        }
    }

    /**
     * Checks for None before the base class, so None is kept as the string "None" instead of
     * turning into null like Automatic and Null.
     */
    private static class StringFieldWithNoneStringOption extends StringFieldOption {
        public StringFieldWithNoneStringOption(String name, boolean optional, BiConsumer<FieldDefinition, String> setter) {
            super(name, optional, setter);
        }

        @Override
        protected String importExpr(Expr value) throws ExprFormatException {
            return EUtil.isNone(value) ? "None" : super.importExpr(value);
        }
    }

    /**
     * Only the exact string "True" gives true; False, or any other value such as "Yes", gives
     * false.
     */
    private static class BooleanFieldOption extends FieldOption<Boolean> {
        public BooleanFieldOption(String name, boolean optional, BiConsumer<FieldDefinition, Boolean> setter) {
            super(name, optional, setter);
        }

        @Override
        protected Boolean importExpr(Expr value) throws ExprFormatException {
            return noValue(value) ? null : "True".equals(value.asString());
        }
    }

    /**
     * Reads the value with asDouble, which throws ExprFormatException for a value that is not
     * numeric.
     */
    private static class RealFieldOption extends FieldOption<Double> {
        public RealFieldOption(String name, boolean optional, BiConsumer<FieldDefinition, Double> setter) {
            super(name, optional, setter);
        }

        @Override
        protected Double importExpr(Expr value) throws ExprFormatException {
            return noValue(value) ? null : value.asDouble();
        }
    }

    public static FieldDefinition create(Expr fieldInfoExpr,
                                         List<List<String>> synonyms) throws ExprFormatException, IOException {
        return new FieldDefinition(fieldInfoExpr, synonyms);
    }

    /**
     * Each element of fieldInfoExpr must be a pair whose first part names the option and whose
     * second part holds its value. Options are applied in list order, so a repeated key overwrites
     * the earlier value. Name and Type are required; afterwards the field type can override flags
     * and choose fixed analyzers.
     */
    private FieldDefinition(Expr fieldInfoExpr, List<List<String>> synonyms) throws ExprFormatException, IOException {
        String fieldName = null;
        String fieldTypeName = null;

        this.synonyms = synonyms;

        for (Expr keyValue : fieldInfoExpr) {
            String optionName = keyValue.part(1).asString();
            Expr value = keyValue.part(2);
            switch (optionName) {
                case "Name":
                    fieldName = value.asString();
                    break;

                case "Type":
                    fieldTypeName = value.asString();
                    break;

                default:
                    FieldOption.get(optionName).set(this, value);
            }
        }

        if (fieldName == null)
            throw new IllegalArgumentException("Field information is missing \"Name\".");
        // The final fields are assigned only after the loop, because Name and Type may appear
        // anywhere in the list.
        name = fieldName;

        if (fieldTypeName == null)
            throw new IllegalArgumentException("Field information for field \"" + name + "\" is missing \"Type\".");
        textSearchFieldType = TextSearchFieldType.fromString(fieldTypeName);
        if (textSearchFieldType == null)
            throw new IllegalArgumentException("Field information for field \"" + name + "\": Unsupported field type: " + fieldTypeName);

        // some field types use fixed analyzers and options
        switch (textSearchFieldType) {
            // BOOLEAN ignores the Tokenized option and always ends with the keyword analyzer
            // below, so "T", "F" and "N" stay whole tokens.
            case BOOLEAN:
                tokenized = false;
                break;
            // NORMALIZED_TITLE uses one fixed analyzer for both sides and forced flags, and
            // returns early, so Language is not needed and the factory is not used.
            case NORMALIZED_TITLE:
                queryAnalyzer = indexAnalyzer = new NormalizedTitleAnalyzer();
                searchedByDefault = false;
                omitTermFreqAndPositions = true;
                camelCaseMatching = false;
                ignoreCase = true;
                deleteStopWords = false;
                stemmingMethod = null;
                return;
            case DOMAIN:
                // Emits every suffix of a dotted name, lowercased: "A.b.c" gives "a.b.c", "b.c"
                // and "c". The query side below keeps the whole input as a single lowercase token,
                // so a query for "b.c" matches any name that ends in that domain.
                indexAnalyzer = new Analyzer() {
                    @Override
                    protected TokenStreamComponents createComponents(String fieldName) {
                        Tokenizer tokenizer = new ReversePathHierarchyTokenizer('.', '.');
                        return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
                    }
                };
                queryAnalyzer = new Analyzer() {
                    @Override
                    protected TokenStreamComponents createComponents(String fieldName) {
                        Tokenizer tokenizer = new KeywordTokenizer();
                        return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
                    }
                };
                searchedByDefault = false;
                omitTermFreqAndPositions = true;
                camelCaseMatching = false;
                ignoreCase = true;
                deleteStopWords = false;
                stemmingMethod = null;
                return;
            default:
                break;
        }
        // An untokenized field is indexed and queried as one whole token; KeywordAnalyzer does not
        // lowercase, so IgnoreCase has no effect here and no Language is needed.
        if (!tokenized) {
            queryAnalyzer = indexAnalyzer = new KeywordAnalyzer();
            return;
        }
        if (language == null)
            throw new IllegalArgumentException("Field information for field \"" + name + "\" is missing \"Language\".");

        // Both analyzers come from the same settings and differ only in the first argument, which
        // is true for the query side.
        queryAnalyzer = TextSearchAnalyzerFactory.createAnalyzer(true, language, ignoreCase, stemmingMethod,
                                                                 camelCaseMatching, deleteStopWords, synonyms, removePunctuation);
        indexAnalyzer = TextSearchAnalyzerFactory.createAnalyzer(false, language, ignoreCase, stemmingMethod,
                                                                  camelCaseMatching, deleteStopWords, synonyms, removePunctuation);
    }

    /**
     * Keys of the map are registered option names and values must already be Java values of the
     * setter's type. This path applies no fixed analyzers or forced flags for NORMALIZED_TITLE,
     * DOMAIN or BOOLEAN: only Tokenized chooses between the keyword analyzer and factory
     * analyzers, and the factory gets no synonyms.
     */
    public FieldDefinition(final String name, final TextSearchFieldType textSearchFieldType,
                           final Map<String, Object> options) throws IOException {
        this.name = name;
        this.synonyms = null;
        this.textSearchFieldType = textSearchFieldType;

        for(Map.Entry<String, Object> e : options.entrySet()) {
            FieldOption.get(e.getKey()).setObject(this, e.getValue());
        }

        if (!tokenized) {
            queryAnalyzer = indexAnalyzer = new KeywordAnalyzer();
            return;
        }

        queryAnalyzer = TextSearchAnalyzerFactory.createAnalyzer(true, language, ignoreCase, stemmingMethod,
                                                                 camelCaseMatching, deleteStopWords, null, removePunctuation);
        indexAnalyzer = TextSearchAnalyzerFactory.createAnalyzer(false, language, ignoreCase, stemmingMethod,
                                                                  camelCaseMatching, deleteStopWords, null, removePunctuation);
    }

    @Override
    public String toString() {
        // Uses the lowercased constant name, so a NORMALIZED_TITLE field "t" prints as "Field:
        // t(normalized_title)".
        return "Field: " + name + "(" + textSearchFieldType.toString().toLowerCase() + ")";
    }

    public String getName() {
        return name;
    }

    public TextSearchFieldType getTextSearchFieldType() {
        return textSearchFieldType;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isTokenized() {
        return tokenized;
    }

    public boolean isStored() {
        return stored;
    }

    public float getWeight() {
        return weight;
    }

    public boolean ignoreCase() {
        return ignoreCase;
    }

    public String getStemmingMethod() {
        return stemmingMethod;
    }

    public boolean camelCaseMatching() {
        return camelCaseMatching;
    }

    /**
     * Reflects the BulkRetrievalOptimized option; it decides whether doc values are written and
     * whether sorting and value sources can read them.
     */
    public boolean hasDocValues() {
        return bulkRetrievalOptimized;
    }

    public boolean deleteStopWords() {
        return deleteStopWords;
    }

    public boolean supportCompletionQueries() {
        return supportCompletionQueries;
    }

    public boolean isFacet() {
        return facet;
    }

    /**
     * Exactly these eight types count as text; the other eight, including BOOLEAN, GEOPOSITION,
     * DOMAIN and NORMALIZED_TITLE, count as numeric through isNumeric.
     */
    public boolean isText() {
        return textSearchFieldType == TextSearchFieldType.STRING
                || textSearchFieldType == TextSearchFieldType.TITLE
                || textSearchFieldType == TextSearchFieldType.FILEPATH
                || textSearchFieldType == TextSearchFieldType.FILENAME
                || textSearchFieldType == TextSearchFieldType.FILEEXTENSION
                || textSearchFieldType == TextSearchFieldType.BODY
                || textSearchFieldType == TextSearchFieldType.AUTHOR
                || textSearchFieldType == TextSearchFieldType.TEXT;
    }

    public boolean isNumeric() {
        return !isText();
    }

    /**
     * Reads every field of this name from the document. None gives Null and one gives a scalar
     * without any marker check. With two or more, entries holding the list markers "<<NULL>>" for
     * STRING and TEXT, Long.MAX_VALUE for INTEGER, DATE and DATETIME, or Double.MAX_VALUE for REAL
     * become Null, so stored INTEGER values 3 and Long.MAX_VALUE read as {3, Null}.
     */
    public Expr asExpr(Document doc) {
        final IndexableField[] ff = doc.getFields(name);
        switch (ff.length) {
            case 0:
                return Expr.SYM_NULL;
            case 1:
                // scalar field
                return textSearchFieldType.asExpr(ff[0]);
            default:
                // list field
                final Expr[] values = new Expr[ff.length];
                for (int i = 0; i < ff.length; ++i) {
                    final IndexableField f = ff[i];
                    if (((textSearchFieldType == TextSearchFieldType.STRING || textSearchFieldType == TextSearchFieldType.TEXT) && f.stringValue().equals("<<NULL>>")) ||
                            ((textSearchFieldType == TextSearchFieldType.INTEGER || textSearchFieldType == TextSearchFieldType.DATE || textSearchFieldType == TextSearchFieldType.DATETIME) && f.numericValue().longValue() == Long.MAX_VALUE) ||
                            (textSearchFieldType == TextSearchFieldType.REAL && f.numericValue().doubleValue() == Double.MAX_VALUE)) {
                        values[i] = Expr.SYM_NULL;
                    } else {
                        values[i] = textSearchFieldType.asExpr(f);
                    }
                }
                return new Expr(Expr.SYM_LIST, values);
        }
    }

    public Object asObject(IndexableField f) {
        return textSearchFieldType.asObject(f);
    }

    /**
     * Built once and frozen, so flags set later have no effect on fields created afterwards. A
     * field that is not searchable gets IndexOptions.NONE; a searchable one gets DOCS when
     * untokenized or omitting frequencies, otherwise positions, plus offsets with StoreOffsets. A
     * tokenized, searchable field with StoreOffsets and no LengthWeighted option gets
     * DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS and keeps its norms.
     */
    private void createLuceneFieldType() {
        if (luceneFieldType != null)
            return;
        luceneFieldType = new FieldType();
        luceneFieldType.setTokenized(tokenized);
        luceneFieldType.setStored(stored);
        final IndexOptions indexOptions;
        if (searchable) {
            if (tokenized && !omitTermFreqAndPositions) {
                indexOptions = storeOffsets ? IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS
                                            : IndexOptions.DOCS_AND_FREQS_AND_POSITIONS;
            } else indexOptions = IndexOptions.DOCS;
        } else indexOptions = IndexOptions.NONE;
        luceneFieldType.setIndexOptions(indexOptions);
        luceneFieldType.setOmitNorms(lengthWeighted == null ? !tokenized : !lengthWeighted);
        luceneFieldType.setStoreTermVectors(storeTermVectors);
        luceneFieldType.freeze();
    }

    /**
     * Creates the Lucene fields for the given value, including those of the copy-to fields.
     * No fields are created if the value is <code>null</code>.
     */
    public List<IndexableField> createLuceneFieldsWithValue(Object value) throws IOException {
        // The empty list is immutable; the early return also keeps the copy-to loop from running
        // for a null value.
        if (value == null) {
            return Collections.emptyList();
        }
        // A reader can be read only once, so with copy-to fields its text is read here and given
        // to this field and each copy as a string.
        if (value instanceof Reader && copyToFieldDefinitions != null) {
            StringWriter text = new StringWriter();
            // The reader is closed once its text has been copied.
            try (Reader reader = (Reader) value) {
                reader.transferTo(text);
            }
            value = text.toString();
        }
        // The Reader path returns an immutable singleton list; addAll below never reaches it,
        // because a Reader with copy-to fields has already been turned into a String, and without
        // copy-to fields the loop does not run.
        List<IndexableField> l = getTextSearchFieldType().createLuceneFieldsWithValue(this, value);
        if (copyToFieldDefinitions != null) {
            for (FieldDefinition destFd : copyToFieldDefinitions) {
                // Each destination builds fields from the original value with its own type and
                // flags. Its own copy-to list is not followed, since the type method is called
                // directly.
                l.addAll(destFd.getTextSearchFieldType().createLuceneFieldsWithValue(destFd,value));
            }
        }
        return l;
    }

    /**
     * The list is kept by reference and null turns copying off.
     */
    public void setCopyToFieldDefinitions(List<FieldDefinition> copyToFieldDefinitions) {
        this.copyToFieldDefinitions = copyToFieldDefinitions;
    }

    /**
     * Adds an indexed or stored Field only when Stored or Searchable is set. Doc values are one
     * sorted value per document, or a sorted set when IsList is set, so a non-list field must give
     * one value per document. Non-empty text also feeds the suggestion field with weight 1, and
     * Facet adds a facet field.
     */
    private List<IndexableField> createStringLuceneFieldsWithValue(String fieldValue) {
        List<IndexableField> l = new ArrayList<>();

        if (isStored() || isSearchable()) {
            createLuceneFieldType();
            l.add(new Field(name, fieldValue, luceneFieldType));
        }
        if (hasDocValues()) {
            BytesRef bytes = new BytesRef(fieldValue);
            l.add(Boolean.TRUE.equals(isList) ? new SortedSetDocValuesField(name, bytes) : new SortedDocValuesField(name, bytes));
        }
        if (supportCompletionQueries && fieldValue.length() > 0) {
            l.add(new SuggestField(name + COMPLETION_FIELD_SUFFIX, fieldValue, 1));
        }
        if (facet) {
            l.add(new SortedSetDocValuesFacetField(name, fieldValue));
        }
        return l;
    }

    /**
     * A Reader can be consumed only once, so it yields a single Field and no doc values,
     * suggestions or facets; Lucene rejects a Reader value for a stored field type, so this path
     * suits only fields with Stored off.
     */
    private List<IndexableField> createReaderLuceneFieldsWithValue(Reader fieldValue) {
        createLuceneFieldType();
        return Collections.singletonList(new Field(name, fieldValue, luceneFieldType));
    }

    /**
     * The point is added whether or not the field is searchable; stored and doc-values copies
     * follow the flags. DATE and DATETIME values arrive here as epoch seconds.
     */
    private List<IndexableField> createLongLuceneFieldsWithValue(Long fieldValue) {
        List<IndexableField> l = new ArrayList<>();
        l.add(new LongPoint(name, fieldValue));
        if (isStored()) {
            l.add(createStoredField(name, fieldValue));
        }
        if (hasDocValues()) {
            l.add(new NumericDocValuesField(name, fieldValue));
        }
        return l;
    }

    /**
     * Unlike the long helper, the point is added only for searchable fields.
     */
    private List<IndexableField> createDoubleLuceneFieldWithValue(Double fieldValue) {
        List<IndexableField> l = new ArrayList<>();
        if (isSearchable()) {
            l.add(new DoublePoint(name, fieldValue));
        }
        if (isStored()) {
            l.add(createStoredField(name, fieldValue));
        }
        if (hasDocValues()) {
            l.add(new DoubleDocValuesField(name, fieldValue));
        }
        return l;
    }

    /**
     * Geo3DPoint takes degrees while GeoPoint takes radians, hence the π/180 factor: 90° becomes
     * π/2. The stored copy is the LatLng text that GEOPOSITION.asObject parses back.
     */
    private List<IndexableField> createGeoPointLuceneFieldWithValue(LatLng fieldValue) {
        List<IndexableField> l = new ArrayList<>();
        if (isSearchable()) {
            l.add(new Geo3DPoint(name, fieldValue.latitude, fieldValue.longitude));
        }
        if (isStored()) {
            l.add(new StoredField(name, fieldValue.toString()));
        }
        if (hasDocValues()) {
            l.add(new Geo3DDocValuesField(name,
                                           new GeoPoint(PlanetModel.WGS84,
                                                        fieldValue.latitude * Math.PI / 180D,
                                                        fieldValue.longitude * Math.PI / 180D),
                                           PlanetModel.WGS84));
        }
        return l;
    }

    /**
     * Picks the StoredField overload by runtime type; the helpers pass Long or Double, and any
     * other type throws.
     */
    private static StoredField createStoredField(String fieldName, Object value) {
        if (value instanceof Integer) {
            return new StoredField(fieldName, (Integer) value);
        } else if (value instanceof Long) {
            return new StoredField(fieldName, (Long) value);
        } else if (value instanceof Double) {
            return new StoredField(fieldName, (Double) value);
        } else {
            throw new RuntimeException("value=" + value + ", class=" + value.getClass());
        }
    }

    public Analyzer getQueryAnalyzer() {
        return queryAnalyzer;
    }

    public Analyzer getIndexAnalyzer() {
        return indexAnalyzer;
    }

    /**
     * Always builds a factory query analyzer with this field's settings, even for keyword or
     * fixed-analyzer fields, where it differs from getQueryAnalyzer. Synchronized so concurrent
     * callers share one instance.
     */
    public synchronized Analyzer getTokenizingQueryAnalyzer() throws IOException {
        if (tokenizingQueryAnalyzer == null) {
            tokenizingQueryAnalyzer = TextSearchAnalyzerFactory.createAnalyzer(true, language, ignoreCase,
                                                                               stemmingMethod, camelCaseMatching, deleteStopWords,
                                                                               synonyms, removePunctuation);
        }
        return tokenizingQueryAnalyzer;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * A field that omits term frequencies and positions, such as NORMALIZED_TITLE or DOMAIN, is
     * left out even when SearchedByDefault is true.
     */
    public boolean isSearchedByDefault() {
        return searchedByDefault && !omitTermFreqAndPositions;
    }

    public String getCopyFrom() {
        return copyFrom;
    }

    public boolean isList() {
        return isList;
    }

    /**
     * Sorts INTEGER, DATE and DATETIME as LONG, REAL as DOUBLE and the string-like types on sorted
     * doc values, so the field needs doc values. IsList switches string-like types to
     * SortedSetSortField. For BOOLEAN, None sorts between False and True, since N falls between F
     * and T. GEOPOSITION, DOMAIN and NORMALIZED_TITLE throw.
     */
    public SortField getSortField(boolean reverse) {
        final SortField.Type type;
        switch (textSearchFieldType) {
            case INTEGER:
            case DATETIME:
            case DATE:
                type = SortField.Type.LONG;
                break;
            // Booleans have the string doc values "T", "F" and "N", so False sorts before True.
            case BOOLEAN:
            case STRING:
            case TEXT:
            case FILEPATH:
            case FILENAME:
            case FILEEXTENSION:
            case TITLE:
            case BODY:
            case AUTHOR:
                if (isList) return new SortedSetSortField(name, reverse);
                type = SortField.Type.STRING;
                break;
            case REAL:
                type = SortField.Type.DOUBLE;
                break;
            default:
                throw new RuntimeException("uh? " + textSearchFieldType);
        }
        return new SortField(name, type, reverse);
    }

    /**
     * Without doc values this falls back to StoredFieldValueSource. With doc values, string types
     * read bytes, INTEGER, DATE and DATETIME read longs and REAL reads doubles; other types, such
     * as BODY, AUTHOR, BOOLEAN or GEOPOSITION, throw IllegalArgumentException.
     */
    public ValueSource valueSourceForField() {
        if (!hasDocValues()) {
            return new StoredFieldValueSource(name);
        }
        switch (getTextSearchFieldType()) {
            case STRING:
            case TEXT:
            case FILEPATH:
            case FILENAME:
            case FILEEXTENSION:
            case TITLE:
                return new BytesRefFieldSource(name);
            case INTEGER:
            case DATETIME:
            case DATE:
                return new LongFieldSource(name);
            case REAL:
                return new DoubleFieldSource(name);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Requires doc values and otherwise throws MessageException with the key "bulkretreq".
     * INTEGER, DATE and DATETIME read their longs as doubles, dates in epoch seconds; REAL reads
     * doubles; string types are refused, and GEOPOSITION, DOMAIN and NORMALIZED_TITLE reach the
     * default branch and throw.
     */
    public DoubleValuesSource asDoubleValuesSource() {
        if (!hasDocValues()) {
            throw new MessageException("TextSearch", "bulkretreq", name);
        }
        switch (textSearchFieldType) {
            case BOOLEAN:
                // Booleans have the string doc values "T", "F" and "N": True reads as 1, False and
                // None as 0.
                return new SwitchValueSource(new BytesRefFieldSource(name),
                        Map.of("F", new ConstValueSource(0), "N", new ConstValueSource(0))).asDoubleValuesSource();
            case INTEGER:
            case DATETIME:
            case DATE:
                return DoubleValuesSource.fromLongField(name);
            case STRING:
            case TEXT:
            case FILEPATH:
            case FILENAME:
            case FILEEXTENSION:
            case TITLE:
            case BODY:
            case AUTHOR:
                throw new UnsupportedOperationException("Field " + name + " is a string and strings are not supported for this operation.");
            case REAL:
                return DoubleValuesSource.fromDoubleField(name);
            default:
                throw new RuntimeException("uh? " + textSearchFieldType);
        }
    }

}
