package org.ixsavo.roadhog;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A read-write extension to TableModel interface.
 * Contains some default implementations.
 */
public abstract class ReadWriteTableModel implements TableModel {
	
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
	public abstract boolean isCellEditable(int rowIndex, int columnIndex);
	public abstract void setValueAt(Object aValue, int rowIndex, int columnIndex);

	public void addTableModelListener(TableModelListener l) {
		listener = l;		
	}
	public void removeTableModelListener(TableModelListener l) {
	}

}
