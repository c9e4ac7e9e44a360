/*
 * Converts between JAXB text and Instant in ISO-8601 form, using Instant.parse and
 * Instant.toString; null passes through both ways.
 */
package com.epages.commons.time;

import java.time.Instant;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class InstantAdapter extends XmlAdapter<String, Instant> {

	@Override
	public Instant unmarshal(String value) {
		return value == null ? null : Instant.parse(value);
	}

	@Override
	public String marshal(Instant value) {
		return value == null ? null : value.toString();
	}
}
