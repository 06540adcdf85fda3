package org.caldeto.model;

/**
 * Same shape as CountedName, printing "name (count)" from toString.
 */
public class CountedNameTally {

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
		return name + " (" + count + ")";
	}

}
