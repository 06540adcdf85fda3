/*
 * Pairs a title with a plain-text body and meets TitledText by returning both fields unchanged.
 */
package org.caldeto.model;

public class TitledTextItem implements TitledText {
	
	private String title;
	private String body;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		// Joins title and body with one space, and unset fields print as "null".
		return getTitle() + " " + getBody();
	}

	@Override
	public String getHeading() {
		return title;
	}

	@Override
	public String getBodyText() {
		return body;
	}

}
