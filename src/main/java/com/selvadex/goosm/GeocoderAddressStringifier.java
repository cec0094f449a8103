/*
 * Turns an Android Address into display text: a street line of house number and street name, and
 * an extras line of area names, postal code and country. Each extras part is followed by a comma
 * and, when asked, a newline. getResult joins the two lines.
 */
package com.selvadex.goosm;

import android.location.Address;

public final class GeocoderAddressStringifier {
	
	private final boolean breaklineAfterAddressPart;
	
	private final String street;	
	private final String extras;
	
	public GeocoderAddressStringifier(final Address address, final boolean breaklineAfterAdressPart) {

		this.breaklineAfterAddressPart = breaklineAfterAdressPart;

		// With a house number, "12" and "Main St" give "12 Main St"; without one, the street name
		// alone, which may be null.
		street = address.getSubThoroughfare() != null ? new StringBuilder().append(address.getSubThoroughfare()).append(" ").append(address.getThoroughfare()).toString() : address.getThoroughfare();
		
		StringBuilder extras_builder = new StringBuilder();
		appendWithComma(extras_builder, address.getSubLocality());
		appendWithComma(extras_builder, address.getLocality());
		appendWithComma(extras_builder, address.getSubAdminArea());
		appendWithComma(extras_builder, address.getAdminArea());
		appendWithComma(extras_builder, address.getPostalCode());
		appendWithComma(extras_builder, address.getCountryName());
		
		// Drops the final ", ": "Paris, France, " (15 chars) has its last ", " at 13 and becomes
		// "Paris, France". With newlines the text ends in ", \n", so nothing is removed.
		if( extras_builder.length() > 2 ) { 

			final int last2CharsIndex = extras_builder.length() - 2;

			if( extras_builder.lastIndexOf(", ") == last2CharsIndex ) {
				extras_builder.delete(last2CharsIndex, last2CharsIndex+2);
			}			
		}
		
		extras = extras_builder.toString();		
	}
	
	private void appendWithComma(final StringBuilder builder, final String addressPart) {
		
		if( addressPart != null ) {
			builder.append(addressPart);
			builder.append(", ");
			if( breaklineAfterAddressPart ) {
				builder.append("\n");
			}
		}
	}
		
	public final String getExtras() {
		return extras;
	}
	
	public final String getStreet() {
		return street;
	}
	
	public final String getResult() {		
		// Street, a comma, then a space or newline, then extras: "12 Main St, Paris, France".
		// Without a street, the extras alone.
		if( street == null ) {
			return extras;
		}
		return String.format(new StringBuilder().append(street).append(",%s").append(extras).toString(), breaklineAfterAddressPart ? "\n" : " "); 
	}
}
