/*
 * A window for one search result. The top half pairs the query's debug text with a tree of its
 * subqueries; selecting a tree node highlights that subquery's text. The bottom half pairs a
 * results table with a details panel, where the selected row's scoring explanation tree and HTML
 * snippet appear. The explanation tree and snippet pane are fields because the table's selection
 * listener rewrites them.
 */
package com.fenvetra.textsearch.gui;

import com.fenvetra.textsearch.SearchResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.text.Caret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;

public class ResultBrowser extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * A single renderer with icons cleared, shared by the query tree and the explanation tree.
     */
    private final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    private final JTree explainTree;
    private final JTextPane snippetPane = createSnippetPane();

    public ResultBrowser(SearchResult sr) {
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        renderer.setLeafIcon(null);

        // Must be assigned before the next call, because the details panel embeds this tree and
        // the table's listener writes to it.
        explainTree = createExplainTree();

        JSplitPane splitPane = createResultsTableWithExplanationSplitPlane(sr);

        JTree queryTree = createQueryTree(sr);
        JTextPane queryDescription = createQueryDescription(sr);

        String fullQuery = sr.getQueryDebugDescription();
        queryTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            // -1 means nothing is highlighted yet; otherwise oldOffset and oldLength mark the span
            // to clear.
            int oldOffset = -1;
            int oldLength;
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                StyledDocument doc = queryDescription.getStyledDocument();
                // Clears the earlier highlight first, so at most one span stays colored.
                if (oldOffset != -1)
                    doc.setCharacterAttributes(oldOffset, oldLength, new SimpleAttributeSet(), true);

                if (e == null) return;

                String query = ((ExplanationNode)e.getPath().getLastPathComponent()).query.toString();
                // Takes the first occurrence, so if the same subquery text appears twice, only the
                // first copy is marked; if the text is absent, nothing is marked.
                int offset = fullQuery.indexOf(query);
                if (offset == -1) return;
                int length = query.length();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setBackground(attrs, Color.BLUE);
                StyleConstants.setForeground(attrs, Color.WHITE);
                doc.setCharacterAttributes(offset, length, attrs, true);
                oldOffset = offset;
                oldLength = length;

                // Selecting the span moves the caret, which scrolls the pane to it.
                Caret caret = queryDescription.getCaret();
                caret.setDot(offset);
                caret.moveDot(offset + length);
            }
        }
        );

        // The top half puts the description beside the query tree; the bottom half puts the
        // results table beside the details.
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(queryDescription), new JScrollPane(queryTree)), splitPane);
        sp.setOneTouchExpandable(true);

        JPanel main = new JPanel(new BorderLayout());
        main.add(sp, BorderLayout.CENTER);
        main.add(new JLabel(sr.getTotalResults() + " total results"), BorderLayout.SOUTH);

        Map.Entry<String, String> correction = sr.getCorrection();
        if (correction != null)
            main.add(new JLabel("Correction applied: " + correction), BorderLayout.NORTH);

        String queryString = sr.getQueryString();
        if (queryString != null)
            setTitle(queryString);
        setContentPane(main);
        pack();
        // Set after pack, because the proportional location is taken from the laid-out size.
        sp.setDividerLocation(0.5);
        setLocationByPlatform(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    private JSplitPane createResultsTableWithExplanationSplitPlane(SearchResult sr) {
        JPanel detailsPanel = new JPanel(new BorderLayout());
        detailsPanel.add(new JScrollPane(explainTree), BorderLayout.CENTER);
        detailsPanel.add(snippetPane, BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(createResultsTable(sr)), detailsPanel);
        splitPane.setOneTouchExpandable(true);
        return splitPane;
    }

    private JTree createExplainTree() {
        JTree explainTree = new JTree(new DefaultMutableTreeNode());
        explainTree.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        explainTree.setCellRenderer(renderer);
        return explainTree;
    }

    private JTextPane createQueryDescription(SearchResult sr) {
        JTextPane queryDescription = new JTextPane();
        queryDescription.setBorder(BorderFactory.createEtchedBorder());
        queryDescription.setEditable(false);
        queryDescription.setText(sr.getQueryDebugDescription());
        queryDescription.setPreferredSize(new Dimension(400, 200));
        return queryDescription;
    }

    private JTextPane createSnippetPane() {
        JTextPane snippetPane = new JTextPane();
        snippetPane.setEditable(false);
        snippetPane.setContentType("text/html");
        snippetPane.setMinimumSize(new Dimension(100, 300));
        snippetPane.setBorder(BorderFactory.createEtchedBorder());
        return snippetPane;
    }

    private JTable createResultsTable(SearchResult sr) {
        // With no results the table is null, so its scroll pane shows nothing and no selection
        // listener exists.
        if (sr.isEmpty()) return null;

        // Columns come from the first item's field names; "SnippetSource" is hidden and "Title",
        // if present, moves to the front.
        List<String> fields = new ArrayList<String>(sr.get(0).getFields().keySet());
        fields.remove("SnippetSource");
        if (fields.remove("Title")) fields.add(0, "Title");
        TableModel tableModel = new ResultsTableModel(sr, fields);

        JTable table = new JTable(tableModel);
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(e -> {
            // The row index maps straight to sr.get(i), which holds only while the table has no
            // sorter or filter. A cleared selection gives -1 and empties both panes.
            int i = selectionModel.getMinSelectionIndex();
            if (i < 0) {
                explainTree.setModel(null);
                snippetPane.setText(null);
                return;
            }
            SearchResult.Item it = sr.get(i);
            try {
                Explanation explanation = it.getExplanationTree();
                DefaultMutableTreeNode top = createNode(explanation);
                traverse(top, explanation.getDetails());
                explainTree.setModel(new DefaultTreeModel(top));
                // getRowCount grows as rows expand, so this loop opens every level.
                for (int row = 0; row < explainTree.getRowCount(); row++) {
                    explainTree.expandRow(row);
                }

                String[] snippet = it.getHtmlSnippet();
                // Fragments are joined with " ... " inside one html element, and a null snippet
                // clears the pane.
                snippetPane.setText(snippet == null ? null : "<html>" + String.join(" ... ", snippet) + "</html>");
            }
            catch (IOException e1) {
                e1.printStackTrace();
                // The panes must not keep the previous hit's explanation and snippet.
                explainTree.setModel(null);
                snippetPane.setText(null);
            }
        });

        return table;
    }

    private JTree createQueryTree(SearchResult sr) {
        JTree queryTree = new JTree(new DefaultTreeModel(createTreeNode(sr.getQuery(), null)));
        queryTree.setMinimumSize(new Dimension(100, 500));
        queryTree.setCellRenderer(renderer);
        for (int row = 0; row < queryTree.getRowCount(); row++) {
            queryTree.expandRow(row);
        }
        return queryTree;
    }

    /**
     * Keeps the Query so the selection listener can look up its text in the debug description.
     */
    private static class ExplanationNode extends DefaultMutableTreeNode {

        private static final long serialVersionUID = 1L;

        final Query query;

        public ExplanationNode(String desc, Query query) {
            super(desc);
            this.query = query;
        }

    }

    /**
     * A SHOULD clause gets no label prefix, while other occurs prefix the child's label, e.g.
     * "MUST => " before it. A null prefix is treated as empty.
     */
    private ExplanationNode createTreeNode(Query query, String prefix) {
        if (prefix == null)
            prefix = "";
        if (query instanceof BooleanQuery) {
            ExplanationNode node = new ExplanationNode(prefix + "boolean", query);
            BooleanQuery bq = (BooleanQuery) query;
            for (BooleanClause bc : bq) {
                BooleanClause.Occur occur = bc.getOccur();
                DefaultMutableTreeNode ch = createTreeNode(bc.getQuery(), occur == BooleanClause.Occur.SHOULD ? null : occur.toString() + " => ");
                node.add(ch);
            }
            return node;
        } else if (query instanceof FunctionScoreQuery) {
            FunctionScoreQuery fsq = (FunctionScoreQuery) query;
            ExplanationNode node = new ExplanationNode(prefix + "score from: " + fsq.getSource(), query);
            node.add(createTreeNode(fsq.getWrappedQuery(), null));
            return node;
        } else if (query instanceof BoostQuery) {
            BoostQuery bq = (BoostQuery) query;
            ExplanationNode node = new ExplanationNode(prefix + "boost: " + bq.getBoost(), query);
            node.add(createTreeNode(bq.getQuery(), null));
            return node;
        } else if (query instanceof DisjunctionMaxQuery) {
            DisjunctionMaxQuery dmq = (DisjunctionMaxQuery) query;
            ExplanationNode node = new ExplanationNode(prefix + "max of... (tie breaker: " + dmq.getTieBreakerMultiplier() + ")", query);
            for (Query q : dmq) {
                // Disjuncts inherit this node's prefix, so a prefix on the max node shows again on
                // each alternative.
                node.add(createTreeNode(q, prefix));
            }
            return node;
        } else {
            // Any other query type is shown by its toString, with no children.
            return new ExplanationNode(prefix + query.toString(), query);
        }
    }

    /**
     * Depth-first: each detail becomes a child node, with its own details nested below it.
     */
    private void traverse(DefaultMutableTreeNode parent, Explanation[] explanations) {
        for (Explanation explanation : explanations) {
            DefaultMutableTreeNode node = createNode(explanation);
            parent.add(node);
            traverse(node, explanation.getDetails());
        }
    }

    private DefaultMutableTreeNode createNode(Explanation explanation) {
        return new DefaultMutableTreeNode(format(explanation));
    }

    /**
     * Example: value 2.0 with description "sum of:" shows as "2.0 sum of:".
     */
    private String format(Explanation explanation) {
        return explanation.getValue() + " " + explanation.getDescription();
    }
}
