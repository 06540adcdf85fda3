/*
 * Lists the sort orders, each with a numeric id and a label string resource, and fromId maps an id
 * back to its order.
 */
package org.caldeto.model;

import org.caldeto.R;

public enum SortOrder {

	Name(0, R.string.sort_name), Date(1, R.string.sort_date), Subspecialty(2,
			R.string.sort_subspecialty), Disease(3, R.string.sort_disease);

	private final int id;
	private final int labelRes;

	private SortOrder(int id, int labelRes) {
		this.id = id;
		this.labelRes = labelRes;
	}

	public static SortOrder fromId(int i) {
		// Searches the four values in order, and any unknown id, such as 7 or -1, falls back to
		// Name.
		for (SortOrder order : values()) {
			if (order.getId() == i) {
				return order;
			}
		}
		return Name;
	}

	public int getId() {
		return id;
	}

	public int getLabelRes() {
		return labelRes;
	}
}
