/*
 * Identifiable record that can be stamped with its import date. EMPTY is a placeholder with a null
 * id and rejects setImported.
 */
package eu.alvavan.common.sound2;

import java.util.Date;

import eu.alvavan.common.data.entity.Identifiable;

public interface ImportableRecord extends Identifiable {
	
	public static final ImportableRecord EMPTY = new ImportableRecord() {
		@Override
		public void setImported(Date date) {
			throw new UnsupportedOperationException();
		}
		@Override
		public Integer getId() {
			return null;
		}
	};
	
	/**
	 * @param date when the import happened
	 */
	void setImported(Date date);
}
