/*
 * Objects with an Integer id, plus BY_ID, a comparator that sorts ascending by id and throws
 * NullPointerException naming the object when either id is null.
 */
package eu.alvavan.common.data.entity;

import java.util.Comparator;

public interface Identifiable {

	Integer getId();

	public static final Comparator<Identifiable> BY_ID = new Comparator<Identifiable>() {
		public int compare(Identifiable o1, Identifiable o2) {
			Integer id1 = o1.getId();
			Integer id2 = o2.getId();
			if (id1 == null) {
				throw new NullPointerException("o1 has null ID. o1=" + o1);
			}
			if (id2 == null) {
				throw new NullPointerException("o2 has null ID. o2=" + o2);
			}
			return id1.compareTo(id2);
		}
	};
}
