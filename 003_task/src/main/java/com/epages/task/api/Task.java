package com.epages.task.api;

import com.epages.commons.serialization.ThrowableUtil;
import com.epages.commons.time.DateTimeAdapter;
import com.epages.commons.time.SystemTime;
import com.epages.task.internal.StepReport;
import com.epages.task.internal.StepReports;
import com.epages.ws.rs.atom.AtomLink;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

@XmlRootElement(name = "task")
@XmlType(propOrder = { "type", "link", "createdOn", "startedAt", "completedAt", "reducedBy", "status", "error",
		"data", "reports" })
public class Task implements Callable<Void>, Reporter {
	private static final Logger log = LoggerFactory.getLogger(Task.class);

	private ObjectId id;

	private AtomLink link;

	private TaskStatus status = TaskStatus.Unscheduled;

	private DateTime createdOn;

	private DateTime startedAt;

	private DateTime completedAt;

	private AtomLink reducedBy;

	private String error;

	private String type;

	@Transient
	private EPJTask epjTask;

	@Transient
	private TaskDao dao;

	@Transient
	private Rescheduler rescheduler;

	private Map<String, String> data;

	private StepReports reports;

	public void setId(final ObjectId id) {
		this.id = id;
	}

	@XmlTransient
	public ObjectId getId() {
		return this.id;
	}

	public final AtomLink getLink() {
		return this.link;
	}

	public final void setLink(AtomLink link) {
		this.link = link;
	}

	@XmlTransient
	public URI getLinkURI() {
		return getLink().getHrefURI();
	}

	public final AtomLink getReducedBy() {
		return this.reducedBy;
	}

	public final void setReducedBy(AtomLink reducedBy) {
		this.reducedBy = reducedBy;
	}

	@XmlElement(name = "state")
	public TaskStatus getStatus() {
		return this.status;
	}

	public void setStatus(final TaskStatus state) {
		this.status = state;
	}

	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	public DateTime getCreatedOn() {
		return this.createdOn;
	}

	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}

	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	public DateTime getStartedAt() {
		return this.startedAt;
	}

	public void setStartedAt(final DateTime startedAt) {
		this.startedAt = startedAt;
	}

	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	public DateTime getCompletedAt() {
		return this.completedAt;
	}

	public void setCompletedAt(final DateTime completedAt) {
		this.completedAt = completedAt;
	}

	public void setDao(TaskDao dao) {
		this.dao = dao;
	}

	public void setEPJTask(EPJTask epjTask) {
		this.epjTask = epjTask;
		this.epjTask.setReporter(this);
		setType(epjTask.getType());
		setData(epjTask.getData());
	}

	@Override
	public Void call() {
		try {
			start();

			Task duplicate = dao.findFirstUnscheduledDuplicateTask(this);
			if (duplicate != null) {
				reducedBy(duplicate);
				return null;
			}
			if (!epjTask.isInSynchro()) {
				reschedule();
			} else {
				epjTask.call();
				completed();
			}
		} catch (RejectedExecutionException e) {
			rejected(e);
		} catch (InterruptedException | IllegalStateException e) {
			cancelled(e);
		} catch (Exception e) {
			error(e);
		}
		return null;
	}

	private void reducedBy(Task duplicate) {
		setReducedBy(reducedBy(duplicate.getLink()));
		log.info("reduced {}, {} by {}", getId(), getDescription(), duplicate.getId());
		completed();
	}

	private static AtomLink reducedBy(AtomLink reducer) {
		return new AtomLink("reducer", reducer.getHrefURI(), reducer.getType());
	}

	private ScheduledFuture<Void> reschedule() {
		ScheduledFuture<Void> result = rescheduler.reschedule();
		setStatus(TaskStatus.Delayed);
		setStartedAt(SystemTime.asDate());
		dao.save(this);
		log.info("rescheduled {}, {}", getId(), getDescription());
		return result;
	}

	public void rejected(RejectedExecutionException e) {
		setStatus(TaskStatus.Rejected);
		setCompletedAt(SystemTime.asDate());
		setError(e);
		dao.save(this);
		log.info("rejected {}, {}, {}", getId(), getDescription(), e.getMessage());
	}

	public void created() {
		setStatus(TaskStatus.Unscheduled);
		setCreatedOn(SystemTime.asDate());
		dao.insert(this);
		if (log.isInfoEnabled()) {
			log.info("created {}, {}", getId(), getDescription());
		}
	}

	public void start() {
		setStatus(TaskStatus.Pending);
		setStartedAt(SystemTime.asDate());

		Task original = dao.update(this);
		if (original == null) {
			throw new IllegalStateException("Task not found in mongo before execution.");
		}
		if (TaskStatus.Cancelling.equals(original.getStatus())) {
			throw new IllegalStateException(String.format("Task status was %s, will not execute.",
					TaskStatus.Cancelling.name()));
		}
		if (log.isInfoEnabled()) {
			log.info("started {}, {}", getId(), getDescription());
		}
	}

	public void completed() {
		setStatus(TaskStatus.Completed);
		setCompletedAt(SystemTime.asDate());
		dao.save(this);
		if (log.isInfoEnabled()) {
			log.info("completed {}, {} in {} ms", getId(), getDescription(),
					getCompletedAt().getMillis() - getStartedAt().getMillis());
		}
	}

	public void error(final Throwable e) {
		setStatus(TaskStatus.Error);
		setCompletedAt(SystemTime.asDate());
		setError(e);
		dao.save(this);
		log.error(String.format("task %s, %s threw exception after %s ms", getId(), getDescription(),
				getCompletedAt().getMillis() - getStartedAt().getMillis()), e);
	}

	private void cancelled(Exception e) {
		setStatus(TaskStatus.Cancelled);
		setCompletedAt(SystemTime.asDate());
		setError(e);
		dao.save(this);
		log.warn("cancelled {}, {}", getId(), getDescription());
	}

	private void setError(Throwable e) {
		this.error = ThrowableUtil.getStackTrace(e);
	}

	@XmlElement(name = "error")
	public String getError() {
		return error;
	}

	@XmlTransient
	public String getDescription() {
		return (epjTask == null) ? "" : epjTask.getDescription();
	}

	public void setRescheduler(Rescheduler rescheduler) {
		this.rescheduler = rescheduler;
	}

	@XmlElement(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> getData() {
		return (epjTask != null) ? epjTask.getData() : data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public void setReports(StepReports reports) {
		this.reports = reports;
	}

	@XmlElement(name = "report")
	public StepReports getReports() {
		return reports;
	}

	@Override
	public void report() {
		dao.save(this);
	}

	@Override
	public void add(StepReport stepReport) {
		if (reports == null) {
			reports = new StepReports();
		}

		reports.add(stepReport);
	}

	@Override
	@XmlTransient
	public int getCompleted() {
		return (reports != null) ? reports.getCompleted() : 0;
	}

	@Override
	public void throwIfMaxErrors() {
		if (reports != null) {
			reports.throwIfMaxErrors();
		}
	}

	@Override
	@XmlTransient
	public int getFailures() {
		return (reports != null) ? reports.getFailures() : 0;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Task))
			return false;
		return id.equals(((Task) obj).id);
	}

	@Override
	public String toString() {
		return String.format(
				"Task [id=%s, status=%s, createdOn=%s, startedAt=%s, completedAt=%s, error=%s, epjTaskClassname=%s, data=%s, reports=%s]",
				id, getStatus(), createdOn, startedAt, completedAt, error, type, data, reports);
	}
}
