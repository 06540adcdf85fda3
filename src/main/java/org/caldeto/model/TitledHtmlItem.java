/*
 * Pairs a title with an HTML body and meets TitledText by giving the title as the heading and the
 * HTML, turned into text, as the body.
 */
package org.caldeto.model;

import android.text.Html;

public class TitledHtmlItem implements TitledText {
	
	private String title;
	private String html;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String text) {
		this.html = text;
	}

	@Override
	public String toString() {
		// Shows the raw HTML, unlike getBodyText.
		return getTitle() + " " + getHtml();
	}

	@Override
	public String getHeading() {
		return title;
	}

	@Override
	public String getBodyText() {
		// Html.fromHtml removes the markup, so "<b>Hi</b>" becomes "Hi".
		return Html.fromHtml(html).toString();
	}

}
