package org.ixsavo.roadhog;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A read-only extension to TableModel interface.
 * Contains default implementation of some methods of 
 * TableModel, for read-only tables.
 */
public abstract class ReadOnlyTableModel implements TableModel {
	
	/**
	 * One event is reused for every refresh; a source-only TableModelEvent signals that all table
	 * data may have changed.
	 */
	private TableModelEvent tme = new TableModelEvent(this);
	/**
	 * Only one listener is kept: adding replaces the previous one, and removal has no effect.
	 */
	private TableModelListener listener;

	/**
	 * Table showing this model should be notifed
	 * of changes.
	 */
	public void refresh() {
		if (listener != null) {
			listener.tableChanged(tme);
		}
	}
	
	/**
	 * Must be provided by a real implementation
	 */
	public abstract Class getColumnClass(int columnIndex);
	public abstract int getColumnCount();
	public abstract String getColumnName(int columnIndex);
	public abstract int getRowCount();
	public abstract Object getValueAt(int rowIndex, int columnIndex);

	/**
	 * Not needed for read-only model
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	/**
	 * Writes are ignored.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
	public void addTableModelListener(TableModelListener l) {
		listener = l;
	}
	public void removeTableModelListener(TableModelListener l) {
	}

}
