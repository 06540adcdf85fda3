/*
 * Contract for items shown as a heading over plain body text.
 */
package org.caldeto.model;

public interface TitledText {

	public String getHeading();
	
	public String getBodyText();
	
	
}
