/*
 * Holds a link target that JAXB writes as an href attribute; toString returns the href itself,
 * null if unset.
 */
package com.epages.ws.rs;

import javax.xml.bind.annotation.XmlAttribute;

public class Link {

	private String href;

	public Link() {
	}

	public Link(String href) {
		this.href = href;
	}

	@XmlAttribute
	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	public String toString() {
		return href;
	}
}
