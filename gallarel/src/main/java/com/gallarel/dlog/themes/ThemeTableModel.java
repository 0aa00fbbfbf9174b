package com.gallarel.dlog.themes;

import com.gallarel.util.Res;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

/**
 * Define the final {@link DefaultTableModel} subclass for the theme JTable object.
 */
final class ThemeTableModel extends DefaultTableModel
{
	/** The column labels array.	 */
	public static String[] columnNames =
		{
			Res.get("Mix_ThemeNameHdr"),
			Res.get("Mix_ThemeCreatHdr"),
			Res.get("Mix_ThemeShapeHdr"),
			Res.get("Mix_ThemePgsHdr"),
			"Images",
			"", // The invisible column holding the full path file name
		};

	/**
	 * Set all cells in the JTable not editable.
	 *
	 * @param row the int row of the JTable
	 * @param column the int column of the JTable
	 * @return the boolean flag true if this column is editable, otherwise false
	 */
	@Override
	public final boolean isCellEditable(int row, int column)
	{
		// No cell is editable, which also makes the hidden File column read-only.
		return false;
	}

	/**
	 * Return the column name.
	 *
	 * @param column the int column of the JTable
	 * @return the String column name
	 */
	@Override
	public final String getColumnName(int column)
	{
		return columnNames[column];
	}

	/**
	 * Return the column {@link Class}.
	 *
	 * @param columnIndex the int column of the JTable
	 * @return the column Class
	 */
	@Override
	public final Class<?> getColumnClass(int columnIndex)
	{
		if (columnIndex == 0)
			return JLabel.class;
		// Columns 3 and 4 hold the page and image counts as Integer values.
		if (columnIndex == 3 || columnIndex == 4)
			return Integer.class;
		return String.class;
	}

	/**
	 * Return the column count.
	 *
	 * @return the int column count
	 */
	@Override
	public final int getColumnCount()
	{
		// Six columns, including the hidden path column, so the table holds one column more than
		// it shows.
		return columnNames.length;
	}


} // End class ThemeTableModel
