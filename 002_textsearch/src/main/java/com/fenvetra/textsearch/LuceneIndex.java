package com.fenvetra.textsearch;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StandardDirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Base class of Lucene index wrappers.
 */
public abstract class LuceneIndex implements Closeable {
	
	/**
	 * Version of the index.
	 */
	private Version version;
	
	/**
	 * Factory used to create {@link IndexSearcher}-s.
	 */
	protected final SearcherFactory searcherFactory;
	
	/**
	 * Constructor.
	 * @param searcherFactory factory to use, or null for a default {@link SearcherFactory}
	 */
	public LuceneIndex(SearcherFactory searcherFactory) {
		// A null factory becomes the default one, so subclasses can use searcherFactory without
		// checking for null.
		this.searcherFactory = searcherFactory==null? new SearcherFactory(): searcherFactory;
	}
	
	/**
	 * Add a Lucene sub index reader.
	 * Some subclasses allow only a single index, others allow multiple.
	 * 
	 * @param subIndex Lucene index of the data to be searched
	 * @return this
	 */
	public abstract LuceneIndex addSubIndex(Directory subIndex) throws IOException;
	
	/**
	 * @return the base directory that this index operates on
	 */
	public abstract Directory getBaseDirectory();

	/**
	 * @return IndexWriter used to insert documents into the index
	 * @throws UnsupportedOperationException unless overridden
	 */
	public IndexWriter getIndexWriter() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Construct an acquired searcher.
	 * <p>The return value must be closed when done using it.</p>
	 */
	public abstract AcquiredSearcher acquireSearcher() throws IOException;

	/**
	 * @return the Lucene version used in this index, or null for unknown.
	 */
	public Version getVersion() {
		return version;
	}
	
	/**
	 * Ensure that there is an open index writer.
	 * @throws IOException 
	 */
	abstract void ensureWriter() throws IOException;
	
	/**
	 * Configure the version based on the given Lucene index reader.
	 * Called by subclasses after opening the index.
	 * <p>Sets the version if not already set.</p>
	 */
	protected void configureVersion(StandardDirectoryReader r) {
		// The version is only set once, so the first reader passed in decides it and later readers
		// never change it.
		if (version ==null) {
			version = r.getSegmentInfos().getCommitLuceneVersion();
			// If the index writer is open and the version is still null,
			// then the version is the latest Lucene version.
			if (version==null && getIndexWriter()!=null)
				version = Version.LATEST;
		}
	}
	
	/**
	 * Creates an empty index.
	 * 
	 * @param config index writer configuration
	 * @throws UnsupportedOperationException unless overridden
	 */
	public void createEmpty(IndexWriterConfig config) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Commit changes to the index. 
	 */
	synchronized void commit() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This is empty, so subclasses can always call super.close() first.
	 */
	@Override
	public void close() throws IOException {
	}

	
	/**
	 * Cache for {@link SortedSetDocValuesReaderState}, keyed by the reader.
	 * <p>Entries are held weakly, so a state can disappear once its reader
	 * is no longer in use.</p>
	 */
	private static final WeakHashMap<IndexReader, WeakReference<SortedSetDocValuesReaderState>> sortedSetDocValuesReaderStateCache = new WeakHashMap<>();
	
	/**
	 * Acquired searcher, wrapping an {@link IndexSearcher}.
	 */
	public static class AcquiredSearcher implements Closeable {
		private final IndexSearcher searcher;
		
		/**
		 * Package-private: only classes in this package create acquired searchers.
		 */
		AcquiredSearcher(IndexSearcher searcher) {
			this.searcher = searcher;
		}
		
		/**
		 * @return the searcher
		 */
		public IndexSearcher get() {
			return searcher;
		}
		
		/**
		 * @return the searcher's reader
		 */
		public IndexReader getReader() {
			return searcher.getIndexReader();
		}
		
		/**
		 * This does nothing here, but callers still close the result as acquireSearcher()
		 * requires.
		 */
		@Override
		public void close() throws IOException {
		}
		
		/**
		 * Returns a {@link SortedSetDocValuesReaderState} for this searcher.
		 * This can be expensive to build, so we cache them (keyed by the reader),
		 * but if there are no users of the state, then it can disappear, so
		 * we don't keep them all...
		 */
		SortedSetDocValuesReaderState getSortedSetDocValuesReaderState() {
			synchronized (sortedSetDocValuesReaderStateCache) {
				// WeakHashMap is not thread-safe, so lookups and inserts happen under its lock.
				// The state is also built while holding the lock, so other callers wait even for
				// other readers.
				// The state refers to its reader, so it is held weakly as well; a strong value would
				// keep its weak key, and so every reader and state, from ever being dropped.
				IndexReader r = getReader();
				WeakReference<SortedSetDocValuesReaderState> ref = sortedSetDocValuesReaderStateCache.get(r);
				SortedSetDocValuesReaderState state = ref == null ? null : ref.get();
				if (state == null) {
					try {
						state = new DefaultSortedSetDocValuesReaderState(r);
					} catch (IOException e) {
						// The IOException is wrapped. When it throws, no entry is stored and the next call
						// tries again.
						throw new RuntimeException(e+"; reader: "+r, e);
					}
					sortedSetDocValuesReaderStateCache.put(r, new WeakReference<>(state));
				}
				return state;
			}
		}
	}
}
