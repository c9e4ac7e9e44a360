/*
 * JAXB body for error responses: an error element with status, then message. The constructor
 * stores the numeric status code, e.g. NOT_FOUND becomes 404; the no-argument constructor and
 * setters serve unmarshalling.
 */
package com.epages.ws.rs.ext;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "error")
@XmlType(propOrder = { "status", "message" })
public class Error {

	private int status;
	private String message;

	public Error() {
	}

	public Error(Response.Status status, String message) {
		this.status = status.getStatusCode();
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
