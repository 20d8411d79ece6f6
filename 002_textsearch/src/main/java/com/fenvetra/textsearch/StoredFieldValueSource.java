/*
 * A function-query value source that gives each document's stored value of one field as a string.
 * getValues reads the document from the segment's stored fields on every strVal call, loading only
 * the one field. Equality and hashing depend only on the field name, so two sources for the same
 * field compare equal.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.docvalues.StrDocValues;

public class StoredFieldValueSource extends ValueSource {
    private final String fieldName;

    public StoredFieldValueSource(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public FunctionValues getValues(Map context, LeafReaderContext readerContext) {
        final LeafReader reader = readerContext.reader();
        // Restricts document loading to this one field instead of reading every stored field.
        final Set<String> fieldNameSet = Collections.singleton(fieldName);
        return new StrDocValues(this) {
            @Override
            public String strVal(int doc) {
                try {
                    // Document.get returns null when the document has no stored value for the
                    // field.
                    return reader.document(doc, fieldNameSet).get(fieldName);
                } catch (IOException e) {
                    // strVal cannot throw checked exceptions, so I/O failures are wrapped in an
                    // unchecked RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Override
    public int hashCode() {
        return fieldName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StoredFieldValueSource other = (StoredFieldValueSource) obj;
        return Objects.equals(fieldName, other.fieldName);
    }

    @Override
    public String description() {
        // Example: a source for "price" describes itself as field(price).
        return "field(" + fieldName + ')';
    }
}
