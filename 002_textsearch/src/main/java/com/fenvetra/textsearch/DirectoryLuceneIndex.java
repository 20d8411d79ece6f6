package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StandardDirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;

/**
 * A LuceneIndex backed directly by a directory.  It is not a composite index of multiple
 * existing indexes, but rather an index which is directly stored in a single directory.
 * 
 */
public class DirectoryLuceneIndex extends LuceneIndex {
	private final Directory directory;
	private final Supplier<IndexWriterConfig> indexWriterConfigSupplier;
	/** The SearcherManager, lazily created via {@link #ensureSearcherManager()} */
	private SearcherManager searcherManager;
	/** The IndexWriter, or <code>null</code> if it either hasn't been instantiated yet, or if the
	 * IndexWriter has been {@link #close}d so that other processes might modify the index. */
	private IndexWriter indexWriter;

	
	/**
	 * Creates a new DirectoryLuceneIndex.
	 * @param searcherFactory the factory used to create the IndexSearcher.
	 * @param directory the directory containing the index.
	 * @param indexWriterConfigSupplier supplies the configuration for newly opened index writers.
	 */
	public DirectoryLuceneIndex(SearcherFactory searcherFactory, Directory directory,
	                            Supplier<IndexWriterConfig> indexWriterConfigSupplier) {
		super(searcherFactory);
		this.directory = directory;
		this.indexWriterConfigSupplier = indexWriterConfigSupplier;
	}
	
	@Override
	public LuceneIndex addSubIndex(Directory subIndexDirectory) throws IOException {
		// Writer and searcher are released first because the returned index opens this directory
		// again, together with the new one.
		close();
		return 
			new MultiReaderLuceneIndex(searcherFactory)
				.addSubIndex(directory)
				.addSubIndex(subIndexDirectory);
	}
	
	@Override
	public Directory getBaseDirectory() {
		return directory;
	}
	
	@Override
	public IndexWriter getIndexWriter() {
		return indexWriter;
	}

	private synchronized void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}
	
	/**
	 * Ensures that the SearcherManager object has been created.  This allows for easy access to
	 * acquire readers from either the writer, or from a directory.
	 * @throws IOException
	 */
	private void ensureSearcherManager() throws IOException {
		// Built lazily. With an open writer the manager sees uncommitted changes; without one it
		// reads only what is committed in the directory.
		if (searcherManager == null) {
			IndexWriter indexWriter = getIndexWriter();
			if (indexWriter == null) {
				searcherManager = new SearcherManager(directory, searcherFactory);
			} else {
				searcherManager = new SearcherManager(indexWriter, searcherFactory);
			}
			// The version is read once, from the first searcher acquired, and reused after the
			// manager is rebuilt.
			if (getVersion() == null) {
				IndexSearcher s = searcherManager.acquire();
				try {
					configureVersion((StandardDirectoryReader) s.getIndexReader());
				} finally {
					searcherManager.release(s);
				}
			}
		}
	}
	
	@Override
	synchronized void commit() throws IOException {
		if (indexWriter != null) {
			indexWriter.close();
			indexWriter = null;
			if (searcherManager != null) {
				searcherManager.close();
				searcherManager = null;
			}
		}
	}
	
	@Override
	void ensureWriter() throws IOException {
		if (getIndexWriter() != null) {
			return;
		}
		if (LuceneDebug.loggingEnabled()) {
			LuceneDebug.log("Opening index writer");
		}
		// A manager built on the directory cannot see this writer's changes, so it is dropped and
		// rebuilt from the writer on the next search.
		if (searcherManager != null) {
			searcherManager.close();
			searcherManager = null;
		}
		setIndexWriter(new IndexWriter(getBaseDirectory(), indexWriterConfigSupplier.get()));
	}

	@Override
	public void close() throws IOException {
		if (indexWriter != null) {
			indexWriter.close();
			indexWriter = null;
		}
		if (searcherManager != null) {
			searcherManager.close();
			searcherManager = null;
		}
	}
	
	@Override
	public AcquiredSearcher acquireSearcher() throws IOException {
		ensureSearcherManager();
		// Picks up changes made since the last search. The returned searcher must be closed
		// exactly once to release it.
		searcherManager.maybeRefresh();
		return new AcquiredManagedSearcher(searcherManager);
	}
	
	/** Searcher data from the SearchManager.  Works differently from
	 * {@link LuceneIndex.AcquiredBaseSearcher}, which doesn't use
	 * SearcherManager.
	 */
	private static class AcquiredManagedSearcher extends AcquiredSearcher {
		private final SearcherManager searcherManager;

		private AcquiredManagedSearcher(SearcherManager searcherManager) throws IOException {
			super(searcherManager.acquire());
			this.searcherManager = searcherManager;
		}

		@Override
		public void close() throws IOException {
			searcherManager.release(get());
		}
	}
	
	@Override
	public void createEmpty(IndexWriterConfig config) throws IOException {
		// Refused while a writer or searcher is open, because CREATE discards the existing index.
		if (getIndexWriter() != null || searcherManager != null) {
			throw new IllegalStateException();
		}
		Directory dir = getBaseDirectory();
		if (LuceneDebug.loggingEnabled()) {
			LuceneDebug.log("Creating index in " + dir);
		}
		// Changes the caller's config object as well.
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		// IndexWriter.close() does a proper commit
		new IndexWriter(dir, config).close();
	}
}
