/*
 * JAXB root tasks wrapping a list of Task; a list passed to the constructor is kept, not copied.
 */
package com.epages.task.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tasks")
public class TaskList {

	private List<Task> tasks = new ArrayList<>();

	public TaskList() {
	}

	public TaskList(List<Task> tasks) {
		this.tasks = tasks;
	}

	public List<Task> getTasks() {
		return tasks;
	}
}
