/*
 * Describes a search index's fields and hands out the analyzers, weights and facet settings
 * derived from them. Field definitions come from an optional fields.wl file or from later addField
 * calls, and are stored under lowercased names so every lookup ignores case. Adding a field clears
 * the cached weight map and marks copy-from links as stale, so those are rebuilt lazily. The two
 * analyzer wrappers look up the schema on each field they see, so fields added later are picked up
 * without new analyzers. prepareToStartIndexing must run before indexing so each source field
 * knows the fields it copies into.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.facet.FacetsConfig;

public class Schema {
    /**
     * Keys are lowercased names, while each FieldDefinition keeps the name as written; getName()
     * therefore gives the canonical spelling.
     */
    private final Map<String, FieldDefinition> fields = new HashMap<>();
    private List<List<String>> synonyms;
    /**
     * Field name to weight, holding only weights that are not 1; null means it must be rebuilt on
     * the next getWeights call.
     */
    private Map<String, Float> cachedWeights;
    /**
     * Set by each newly added field and cleared once copy-from links are resolved, so resolving
     * again is skipped while the schema is unchanged.
     */
    private boolean copyToFieldDefinitionsNeedToBeResolved = false;
    /**
     * Stays null until the first facet field is added; SearchContext treats null as "no facets"
     * and skips drill-down.
     */
    private FacetsConfig facetsConfig = null;

    public Schema(Path dir, List<List<String>> synonyms) throws IOException {
        this.synonyms = synonyms;
        // A missing fields.wl is not an error and leaves the schema with no fields.
        Path schemaPath = dir.resolve("fields.wl");
        if (Files.exists(schemaPath))
            loadFieldDefinitions(schemaPath);
    }

    Schema() {
    }

    private void loadFieldDefinitions(Path path) throws IOException {
        for (Expr f : WLParser.parse(path))
            addField(f);
    }

    public void addFields(Expr... fields) throws IOException {
        for (Expr field : fields)
            addField(field);
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException carrying the offending expression,
     * with the original exception as the cause.
     */
    void addField(Expr field) throws IOException {
        try {
            var fieldDef = FieldDefinition.create(field, synonyms);
            addField(fieldDef);
        } catch (IllegalArgumentException | ExprFormatException e) {
            throw new IllegalArgumentException("field: " + field, e);
        }
    }

    void addField(FieldDefinition fieldDef) {
        // The lookup ignores case, so adding "Title" after "title" counts as a repeat of the same
        // field.
        var existingFieldDef = getFieldDefinition(fieldDef.getName());
        if (existingFieldDef == null) {
            copyToFieldDefinitionsNeedToBeResolved = true;
            fields.put(fieldDef.getName().toLowerCase(), fieldDef);
            cachedWeights = null;
            // Facet fields share one FacetsConfig; list fields are marked multi-valued under the
            // name as written.
            if (fieldDef.isFacet()) {
                if (facetsConfig == null)
                    facetsConfig = new FacetsConfig();
                if (fieldDef.isList())
                    facetsConfig.setMultiValued(fieldDef.getName(), true);
            }
        } else if (existingFieldDef.getTextSearchFieldType() != fieldDef.getTextSearchFieldType()) {
            throw new RuntimeException();
        }
    }

    public Collection<FieldDefinition> getFieldDefinitions() {
        // A read-only view over the live map, so it also shows fields added after the call.
        return Collections.unmodifiableCollection(fields.values());
    }

    public Collection<FieldDefinition> getStoredFieldDefinitions() {
        Collection<FieldDefinition> l = new ArrayList<>();
        for (FieldDefinition fd : fields.values())
            if (fd.isStored())
                l.add(fd);
        return l;
    }

    public FieldDefinition getFieldDefinition(String fieldName) {
        return fields.get(fieldName.toLowerCase());
    }

    /**
     * Only tokenized fields that are searched by default are returned; SearchContext uses them as
     * the query parser's default fields.
     */
    public Collection<String> getSearchableFieldNames() {
        List<String> l = new ArrayList<>();
        for (FieldDefinition fd : fields.values())
            if (fd.isTokenized() && fd.isSearchedByDefault())
                l.add(fd.getName());
        return l;
    }

    /**
     * @param fieldName Case-insensitive field name
     * @return Exact field name from the schema
     */
    public String canonicalize(String fieldName) {
        return requireFieldDefinition(fieldName).getName();
    }

    /**
     * Unlike getFieldDefinition, an unknown name throws NoSuchFieldException instead of returning
     * null.
     */
    public FieldDefinition requireFieldDefinition(String fieldName) {
        var fd = getFieldDefinition(fieldName);
        if (fd == null)
            throw new NoSuchFieldException(fieldName);
        return fd;
    }

    public List<FieldDefinition> getFieldsWithType(FieldDefinition.TextSearchFieldType fieldType) {
        return getFieldDefinitions().stream()
                .filter(fd -> fd.getTextSearchFieldType() == fieldType)
                .collect(Collectors.toList());
    }

    /**
     * Chooses an analyzer for each field name at the moment it is analyzed; the per-field reuse
     * strategy keeps separate token stream components for each field name.
     */
    private class TextSearchAnalyzer extends DelegatingAnalyzerWrapper {
        private final Analyzer defaultAnalyzer = new StandardAnalyzer();
        private final boolean forQuerying;
        private Analyzer simpleAnalyzer;

        TextSearchAnalyzer(boolean forQuerying) {
            super(PER_FIELD_REUSE_STRATEGY);
            this.forQuerying = forQuerying;
        }

        protected Analyzer getWrappedAnalyzer(String fieldName) {
            // Completion fields have no schema entry; they share one SimpleAnalyzer, created on
            // first use.
            if (fieldName.endsWith("-$completion$")) {
                if (simpleAnalyzer == null) {
                    simpleAnalyzer = new SimpleAnalyzer();
                }
                return simpleAnalyzer;
            } else {
                // Any other name must be in the schema, so analyzing an unknown field throws.
                var fd = requireFieldDefinition(fieldName);
                var analyzer = forQuerying ? fd.getQueryAnalyzer() : fd.getIndexAnalyzer();
                // A field with no analyzer of its own for this mode falls back to
                // StandardAnalyzer.
                return analyzer != null ? analyzer : defaultAnalyzer;
            }
        }
    }

    /**
     * One wrapper for each mode, built with the schema and returned by the getters for its whole
     * lifetime.
     */
    private final TextSearchAnalyzer textSearchQueryAnalyzer = new TextSearchAnalyzer(true);
    private final TextSearchAnalyzer textSearchIndexAnalyzer = new TextSearchAnalyzer(false);

    public Analyzer getQueryAnalyzer() {
        return textSearchQueryAnalyzer;
    }

    public Analyzer getIndexAnalyzer() {
        return textSearchIndexAnalyzer;
    }

    public List<List<String>> getSynonyms() {
        return synonyms;
    }

    /**
     * The list is passed to FieldDefinition.create only for fields added afterwards; fields that
     * are already defined are not rebuilt here.
     */
    public void setSynonyms(List<List<String>> synonyms) {
        this.synonyms = synonyms;
        if (LuceneDebug.loggingEnabled() && synonyms != null && !synonyms.isEmpty()) {
            LuceneDebug.log("Setting " + synonyms.size() + " synonyms.");
        }
    }


    /**
     * @return Non-default field weights
     */
    public Map<String, Float> getWeights() {
        // Example: weights title=2.0, body=1.0 and tags=0.5 give {title=2.0, tags=0.5}; the result
        // is kept until a new field is added.
        if (cachedWeights == null) {
            cachedWeights = new HashMap<>();
            for (FieldDefinition fd : fields.values()) {
                final float weight = fd.getWeight();
                // Weights within 1e-9 of 1 count as default and are left out.
                if (Math.abs(weight - 1) > 1e-9)
                    cachedWeights.put(fd.getName(), weight);
            }
        }
        return cachedWeights;
    }

    public FacetsConfig getFacetsConfig() {
        return facetsConfig;
    }

    /**
     * Call before indexing starts so each source field has its copy-to destinations.
     */
    void prepareToStartIndexing() {
        resolveCopyToFieldDefinitions();
    }

    private void resolveCopyToFieldDefinitions() {
        if (!copyToFieldDefinitionsNeedToBeResolved) return;

        Map<FieldDefinition, List<FieldDefinition>> sourceToDests = new HashMap<>();
        // Example: "all" with copyFrom "Title" files "all" under the "title" definition; a
        // copyFrom that names an unknown field throws.
        fields.values().forEach(copyToFd -> {
            String copyFromFd = copyToFd.getCopyFrom();
            if (copyFromFd != null) {
                sourceToDests.computeIfAbsent(
                        requireFieldDefinition(copyFromFd),
                        k -> new ArrayList<>()).add(copyToFd);
            }
        });
        // Only fields that are the source of at least one copy receive a list.
        sourceToDests.forEach(FieldDefinition::setCopyToFieldDefinitions);
        copyToFieldDefinitionsNeedToBeResolved = false;
    }
}
