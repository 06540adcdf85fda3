/*
 * Pairs an id and a name with a count, which toString shows next to the name.
 */
package org.caldeto.model;

public class CountedName {

	private long id;
	private String name;
	private long count;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}

	@Override
	public String toString() {
		// A name "Cardiology" with count 12 gives "Cardiology (12)". An unset name prints as "null
		// (0)".
		return name + " (" + count + ")";
	}

}
