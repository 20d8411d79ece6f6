/*
 * Checks how field definitions, given as Wolfram Language associations, shape both indexing and
 * querying. Each test builds a fresh index in its own temporary directory through Fixtures, sends
 * field values, adds and commits them, then counts hits or analyzes text. The cases cover matching
 * rules per field type, refused definitions with their exact messages, camel-case splitting,
 * French elision, punctuation tokens, synonyms from the metadata and unknown field names.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldsAndAnalyzersTest {

	/**
	 * Index metadata selecting BM25 ranking; Fixtures.open writes it to indexMetadata.wl.
	 */
	private static final String BM25 = "<|\"Method\" -> \"BM25\"|>";

	@TempDir
	Path dir;

	@Test
	void fieldsOfEachKindAreIndexedAndSearchedByTheirOwnRules() throws Exception {
		// Title has a weight of 2.5, Notes is left out of the default search, Tag is an
		// untokenized String field and Site a tokenized Domain field. Each field gets one value,
		// so together they make a single document.
		TextSearchIndex index = Fixtures.open(dir, BM25,
				Fixtures.textField("Title", ", \"Weight\" -> 2.5"),
				Fixtures.textField("Notes", ", \"SearchedByDefault\" -> False"),
				"<|\"Name\" -> \"Tag\", \"Type\" -> \"String\", \"Stored\" -> True, \"Searchable\" -> True|>",
				"<|\"Name\" -> \"Site\", \"Type\" -> \"Domain\", \"Tokenized\" -> True, \"Stored\" -> True, "
						+ "\"Searchable\" -> True|>");
		Fixtures.send(index, "Title", "Running fast");
		Fixtures.send(index, "Notes", "secret");
		Fixtures.send(index, "Tag", "New York");
		Fixtures.send(index, "Site", "www.example.com");
		// addDocuments turns the values sent so far into documents and finalizeWrites commits
		// them. Every count below is taken after both calls.
		index.addDocuments();
		index.finalizeWrites();

		// Porter stemming reduces both the query word runs and the indexed word Running to run, so
		// they match though the words differ.
		assertEquals(1, index.searchCount("runs"));                 // English, Porter stemming
		assertEquals(0, index.searchCount("secret"));               // not searched by default ...
		assertEquals(1, index.searchCount("Notes:secret"));         // ... but searchable by name
		assertEquals(1, index.searchCount("Tag:\"New York\""));     // a String is one term
		// A single word of the untokenized value is not a term of its own, so it finds nothing.
		assertEquals(0, index.searchCount("Tag:york"));
		assertEquals(1, index.searchCount("Site:example.com"));     // a Domain matches its suffixes
		// A bare label that is not a dotted suffix of the domain finds nothing.
		assertEquals(0, index.searchCount("Site:example"));
	}

	@Test
	void badFieldDefinitionsAreRefusedWithTheirMessage() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, BM25, Fixtures.textField("Plaintext", ""));
		// Each case pairs a definition with the exact IllegalArgumentException message it must
		// raise. The last two cases take a valid text field and swap in an unknown stemming method
		// or an unknown language.
		String[][] cases = {
				{"<|\"Name\" -> \"A\", \"Type\" -> \"Text\", \"Colour\" -> \"Red\"|>",
						"Field information: Unknown field option: Colour"},
				{"<|\"Type\" -> \"Text\"|>", "Field information is missing \"Name\"."},
				{"<|\"Name\" -> \"A\"|>", "Field information for field \"A\" is missing \"Type\"."},
				{"<|\"Name\" -> \"A\", \"Type\" -> \"Vector\"|>",
						"Field information for field \"A\": Unsupported field type: Vector"},
				{"<|\"Name\" -> \"A\", \"Type\" -> \"Text\", \"Tokenized\" -> True|>",
						"Field information for field \"A\" is missing \"Language\"."},
				{"<|\"Name\" -> \"A\", \"Type\" -> \"Text\", \"Stored\" -> None|>",
						"Option Stored must have a value, but has None"},
				{Fixtures.textField("A", "").replace("Porter", "Snowball"), "Unknown stemming method Snowball"},
				{Fixtures.textField("A", "").replace("English", "Klingon"),
						"TextSearchAnalyzerFactory: Unsupported language: Klingon"},
		};
		for (String[] c : cases) {
			var e = assertThrows(IllegalArgumentException.class, () -> index.addFields(Fixtures.parseAll(c[0])));
			// The definition itself is passed as the failure message, so a failing case names its
			// own input.
			assertEquals(c[1], e.getMessage(), c[0]);
		}
		// A name keeps its one definition: the same name with another type is refused.
		assertThrows(RuntimeException.class, () -> index.addFields(Fixtures.parseAll(
				"<|\"Name\" -> \"plaintext\", \"Type\" -> \"Integer\", \"Stored\" -> True|>")));
	}

	@Test
	void camelCaseMatchingFindsAPartOfACompoundWord() throws Exception {
		// CamelCaseMatching splits TextSearch into its parts, so the lowercase query search finds
		// the one document.
		TextSearchIndex index = Fixtures.textFieldIndex(dir, BM25, "Plaintext", ", \"CamelCaseMatching\" -> True", "TextSearch");
		assertEquals(1, index.searchCount("search"));
	}

	@Test
	void frenchFieldRemovesElidedArticles() throws Exception {
		// The French analyzer strips the elided article from l'avion, leaving avion as a term of
		// its own.
		TextSearchIndex index = Fixtures.textFieldIndex(dir, BM25, "Texte", ", \"Language\" -> \"French\"", "l'avion décolle");
		assertEquals(1, index.searchCount("avion"));
	}

	@Test
	void keepingPunctuationMakesTokensOfIt() throws Exception {
		TextSearchIndex index = Fixtures.open(dir, BM25,
				Fixtures.textField("Code", ", \"RemovePunctuation\" -> False"));
		// With punctuation kept, each plus sign becomes its own token, and IgnoreCase lowers C to
		// c. analyzeThis returns one inner list per token position.
		assertEquals(List.of(List.of("c"), List.of("+"), List.of("+")), index.analyzeThis("Code", "C++"));
	}

	@Test
	void synonymsFromTheMetadataExpandAQuery() throws Exception {
		// Stemming is off, so tv and television stay as written. The synonym pair from the
		// metadata puts both words at the first position of the analyzed query, which lets tv find
		// the document holding only television.
		TextSearchIndex index = Fixtures.textFieldIndex(dir, "<|\"Synonyms\" -> {{\"tv\", \"television\"}}|>", "Plaintext",
				", \"StemmingMethod\" -> None", "a television show");
		assertEquals(List.of(List.of("tv", "television"), List.of("show")), index.analyzeThis("Plaintext", "tv show"));
		assertEquals(1, index.searchCount("tv"));
	}

	@Test
	void unknownFieldIsRefused() throws Exception {
		TextSearchIndex index = Fixtures.textIndex(dir, "one");
		// Asking the schema for an undefined field raises NoSuchFieldException naming the field.
		// analyzeThis raises the same exception for that name.
		var e = assertThrows(NoSuchFieldException.class, () -> index.getSchema().requireFieldDefinition("Nope"));
		assertEquals("no such field: Nope", e.getMessage());
		assertThrows(NoSuchFieldException.class, () -> index.analyzeThis("Nope", "one"));
	}
}
