/*
 * A table model that reads each cell live from the SearchResult: row i is result item i, and
 * column j is the field named by fields.get(j), which also titles the column.
 */
package com.fenvetra.textsearch.gui;

import com.fenvetra.textsearch.SearchResult;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class ResultsTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final SearchResult sr;
    private final List<String> fields;

    ResultsTableModel(SearchResult sr, List<String> fields) {
        this.sr = sr;
        this.fields = fields;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Any failure, such as an item lacking the field, prints the stack trace and shows an
        // empty cell.
        try {
            return sr.get(rowIndex).get(fields.get(columnIndex));
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getColumnName(int column) {
        return fields.get(column);
    }

    @Override
    public int getRowCount() {
        return sr.size();
    }

    @Override
    public int getColumnCount() {
        return fields.size();
    }

}
