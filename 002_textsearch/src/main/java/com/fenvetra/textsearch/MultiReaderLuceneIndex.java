/*
 * Searches several index directories as one by opening a reader on each and joining them under a
 * MultiReader. addSubIndex collects directories and drops any open reader and searcher;
 * acquireSearcher then builds the joined reader and a searcher lazily and reuses them until the
 * next addSubIndex or close. Directories that fail with a codec error are removed from the list
 * while opening, and ensureWriter always throws.
 */
package com.fenvetra.textsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.StandardDirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * {@link LuceneIndex} which is reading from multiple sub-indexes simultaneously.
 */
public class MultiReaderLuceneIndex extends LuceneIndex {
	
	/** Multi-index reader over the input directories. */
	private IndexReader indexReader;
	
	private IndexSearcher indexSearcher;

	/** The input directory/directories containing the Lucene index
	 * to be searched. */
	private final List<Directory> directories = new ArrayList<>();

	/**
	 * Constructor.
	 * @param searcherFactory factory to use, or null for a default one
	 */
	public MultiReaderLuceneIndex(SearcherFactory searcherFactory) {
		super(searcherFactory);
	}

	@Override
	public LuceneIndex addSubIndex(Directory subIndex) throws IOException {
		// Clearing the searcher makes the next acquireSearcher reopen every reader so the new
		// directory is included; close then releases the old reader.
		setIndexSearcher(null);
		close();
		directories.add(subIndex);
		return this;
	}

	@Override
	public Directory getBaseDirectory() {
		// The first directory added; with none added this throws IndexOutOfBoundsException.
		return directories.get(0);
	}

	public List<Directory> getDirectories() {
		return Collections.unmodifiableList(directories);
	}
	
	protected void setIndexReader(IndexReader indexReader) {
		this.indexReader = indexReader;
	}
	
	protected void setIndexSearcher(IndexSearcher indexSearcher) {
		this.indexSearcher = indexSearcher;
	}
	
	private void ensureReaderInternal() throws IOException {
		setIndexReader(openMultiReader());
	}
	
	@Override
	void ensureWriter() {
		throw new RuntimeException("There must be exactly one subIndex to be able to add documents. Have: "
				+directories.size());
	}
	
	private MultiReader openMultiReader() throws IOException {
		int n = directories.size();
		List<IndexReader> subReaders = new ArrayList<>(n);
		Iterator<Directory> it = directories.iterator();
		boolean first = true;
		while (it.hasNext()) {
			try {
	        	subReaders.add(openReader(it.next()));
	        	}
	        catch (MessageException e) {
	        	it.remove();
	        	// Only a failure of the first directory is always reported; later ones are
	        	// reported only when debugging or logging is on. Either way the directory is
	        	// removed, so later opens skip it.
	        	if (first || LuceneDebug.debuggingIsEnabled() || LuceneDebug.loggingEnabled())
	        		e.sendToMathematica();
	        	}
			first = false;
			}
		return new MultiReader(subReaders.toArray(new IndexReader[0]));
	}
	
	protected IndexReader openReader(Directory indexDirectory) {
        IndexReader r;
		try {
			r = DirectoryReader.open(indexDirectory);
		} catch (Exception e) {
			String msg = e.getMessage();
			// A message naming a codec that cannot be loaded becomes a MessageException, which
			// openMultiReader catches; any other failure becomes a BadIndexException carrying the
			// filesystem path when known, and is not caught there.
			if (msg!=null && 
					msg.contains("Could not load codec")) {
				throw new MessageException("SearchIndexObject", "version");
			}
			String p;
			if (indexDirectory instanceof FSDirectory)
				p = ((FSDirectory)indexDirectory).getDirectory().toString();
			else
				p = indexDirectory.toString();
			throw new BadIndexException(e, p);
		}
		configureVersion((StandardDirectoryReader)r);
		return r;
	}

	@Override
	public AcquiredSearcher acquireSearcher() throws IOException {
		// Built once per reader and shared by every AcquiredSearcher handed out until addSubIndex
		// or close clears it.
		if (indexSearcher==null) {
			ensureReaderInternal();
			indexSearcher = searcherFactory.newSearcher(indexReader, null);
		}
		return new AcquiredSearcher(indexSearcher);
	}

	
	@Override
	public void close() throws IOException {
		super.close();
		if (indexReader!=null) {
			// Normally this should close the sub-readers also.
			indexReader.close();
			indexReader=null;
			indexSearcher=null;
		}
	}

}
