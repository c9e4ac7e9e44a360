/*
 * Persists and runs one unit of background work. It wraps an EPJTask and records the work's
 * lifecycle (status, timestamps, error trace and step reports), and it is stored in the tasks
 * collection and serialised to XML/JSON. An executor calls call(), which first claims the task
 * through start(). It then folds the task into an identical unscheduled one, reschedules it while
 * the EPJTask is out of sync, or runs it. Each outcome, including each exception kind, ends in one
 * status-setting method that saves the task through the repository, and the EPJTask reports
 * progress back through the Reporter methods.
 */
package com.epages.task.api;

import com.epages.commons.serialization.ThrowableUtil;
import com.epages.commons.time.InstantAdapter;
import com.epages.commons.time.SystemTime;
import com.epages.task.internal.StepReport;
import com.epages.task.internal.StepReports;
import com.epages.task.internal.TaskCancelledException;
import com.epages.task.internal.TaskRepository;
import com.epages.ws.rs.Link;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.mapping.Document;

@XmlRootElement
@XmlType(propOrder={"id","type","link","createdOn","startedAt","completedAt","reducedBy", "status","error","data","reports"})
@TypeAlias("task")
@Document(collection="tasks")
public class Task implements Callable<Void>, Reporter {
	private static final Logger log = LoggerFactory.getLogger(Task.class);
	
	private String id;
	private Link link;
	// New tasks start as Unscheduled, and created() sets the same value again when the builder
	// first persists them.
	private TaskStatus status = TaskStatus.Unscheduled;
	private Instant createdOn;
	private Instant startedAt;
	private Instant completedAt;
	
	private String reducedBy;

	private String error;	
	private String type; //epjTaskClassname
	
	// The transient fields are runtime collaborators that Spring Data does not store, so a Task
	// loaded from the database has none of them until they are wired again.
	@Transient
	private EPJTask epjTask;
	@Transient
	private TaskRepository repo;
	@Transient
	private TaskDao dao;
	@Transient
	private Rescheduler rescheduler;
	// Holds the stored copy of the EPJTask data; getData() returns it only while no EPJTask is
	// attached.
	private Map<String,String> data; 
	
	// Null until the first step report is added; the Reporter getters below treat null as zero.
	private StepReports reports;
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public final Link getLink() {
		return link;
	}
	public final void setLink(Link link) {
		this.link = link;
	}
	public final String getReducedBy() {
		return reducedBy;
	}
	public final void setReducedBy(String reducedBy) {
		this.reducedBy = reducedBy;
	}
	@XmlElement(name="state")
	public TaskStatus getStatus() {
		return status;
	}
	public void setStatus(TaskStatus status) {
		this.status = status;
	}
	@XmlJavaTypeAdapter(InstantAdapter.class)
	public Instant getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Instant createdOn) {
		this.createdOn = createdOn;
	}
	@XmlJavaTypeAdapter(InstantAdapter.class)
	public Instant getStartedAt() {
		return startedAt;
	}
	public void setStartedAt(Instant startedAt) {
		this.startedAt = startedAt;
	}
	@XmlJavaTypeAdapter(InstantAdapter.class)
	public Instant getCompletedAt() {
		return completedAt;
	}
	public void setCompletedAt(Instant completedAt) {
		this.completedAt = completedAt;
	}
	
	public void setRepo(TaskRepository repo) {
		this.repo=repo;
	}	
	
	public void setDao(TaskDao dao) {
		this.dao = dao;
	}
	
	// Registers this task as the EPJTask's reporter and copies its type and data into the
	// persisted fields, so the argument must not be null and its data must already be set before
	// this call.
	public void setEPJTask(EPJTask epjTask) {
		this.epjTask=epjTask;
		this.epjTask.setReporter(this);
		this.setType(epjTask.getType());
		this.setData(epjTask.getData());
	}
	
	@Override
	public Void call() {
		try {
			start();
			
			// Runs after start(), so this task is already stored as Pending; if an identical task
			// is still Unscheduled, that one will do the work and this one is closed as completed
			// with reducedBy naming it.
			Task duplicate=repo.findFirstUnscheduledDuplicateTask(this);
			if (duplicate!=null) {
				reducedBy(duplicate);
				return null;
			}
			
			// An EPJTask that is not in sync is not run now but handed to the rescheduler and
			// stored as Delayed.
			if (!epjTask.isInSynchro()) {
				reschedule();
				return null;
			}
			epjTask.call();
			completed();
		} catch (RejectedExecutionException e) {
			rejected(e);
		} catch (InterruptedException e) {
			interrupted(e);
		} catch (TaskCancelledException e) {
			cancelled(e);
		} catch (Exception e) { // anything else
			error(e);
		}
		return null;
	}
	
	
	private void reducedBy(Task duplicate) {
		setReducedBy(duplicate.getId().toString());
		log.info("reduced {}, {} by {}", getId(), getDescription(), duplicate.getId());
		completed();
	}
	private ScheduledFuture<Void> reschedule() {
		// Asks the rescheduler for a new run before storing Delayed; startedAt is overwritten with
		// the time of this decision.
		ScheduledFuture<Void> result=rescheduler.reschedule();
		setStatus(TaskStatus.Delayed);
		setStartedAt(SystemTime.asInstant());
		repo.save(this);
		log.info("rescheduled {}, {}", getId(), getDescription());
		return result;		
	}
	public void rejected(RejectedExecutionException e) {
		setStatus(TaskStatus.Rejected);
		setCompletedAt(SystemTime.asInstant());
		setError(e);
		repo.save(this);
		log.info("rejected {}, {}, {}", getId(), getDescription(), e.getMessage());
	}
	public void created() {
		setStatus(TaskStatus.Unscheduled);
		setCreatedOn(SystemTime.asInstant());
		repo.save(this);		
		if (log.isInfoEnabled()) {
			log.info("created {}, {}", getId(), getDescription());
		}
	}
	public void start() {
		setStatus(TaskStatus.Pending);
		setStartedAt(SystemTime.asInstant());
		// The update writes Pending and startedAt and returns the document as it was before; a
		// null result means the task is not in the store, and execution is refused.
		Task original=dao.update(this); //returned instance is original instance in db before being updated due to cancellation 
		if (original == null) {
			throw new IllegalStateException("Task not found in mongo before execution.");
		}
		// A task marked Cancelling is not run; Pending has already been written, and call()
		// catches the exception and stores Cancelled over it.
		if (TaskStatus.Cancelling.equals(original.getStatus())) {
			throw new TaskCancelledException(String.format("Task status was %s, will not execute.", TaskStatus.Cancelling.name()));
		}
		if (log.isInfoEnabled()) {
			log.info("started {}, {}", getId(), getDescription());
		}
	}
	public void completed() {
		setStatus(TaskStatus.Completed);
		setCompletedAt(SystemTime.asInstant());
		repo.save(this);
		if (log.isInfoEnabled()) {
			// Example: startedAt at 10:00:00.000 and completedAt at 10:00:01.250 log 1250 ms.
			log.info(
					"completed {}, {} in {} ms",
					getId(), getDescription(),
					ChronoUnit.MILLIS.between(getStartedAt(),getCompletedAt()));
		}
	}
	public void error(Throwable e) {
		setStatus(TaskStatus.Error);
		setCompletedAt(SystemTime.asInstant());
		setError(e);
		repo.save(this);
		log.error(
				String.format(
						"task %s, %s threw exception after %s ms",
						getId(), 
						getDescription(), 
						ChronoUnit.MILLIS.between(getStartedAt(),getCompletedAt())
						)
				, e);
	}
	// Unlike the other outcomes, completedAt is left unchanged here, so an interrupted task
	// records only its status and stack trace.
	private void interrupted(Exception e) {
		setStatus(TaskStatus.Interrupted);
		setError(e);		
		repo.save(this);
		log.warn("interrupted {}, {}", getId(), getDescription());
	}
	
	public void cancelled(Exception e) {
		setStatus(TaskStatus.Cancelled);
		setError(e);
		setCompletedAt(SystemTime.asInstant());
		repo.save(this);
		log.info("cancelled {}, {}", getId(), getDescription());
	}
	
	// Stores the full stack trace text, not only the message, and this text is what the error
	// element shows.
	private void setError(Throwable e) {
		error=ThrowableUtil.getStackTrace(e);
	}
	@XmlElement(name="error")
	public String getError() { 
		return error;
	}
	@XmlTransient
	public String getDescription() {
		return epjTask==null?"":epjTask.getDescription();
	}
	public void setRescheduler(Rescheduler rescheduler) {
		this.rescheduler=rescheduler;
	}
	@XmlElement(name="type")
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type=type;
	}
	// Prefers the live EPJTask data over the stored copy.
	public Map<String,String> getData() {
		return epjTask!=null?epjTask.getData():data;
	}
	public void setData(Map<String,String> data) {
		this.data=data;
	}
	public void setReports(StepReports reports) {
		this.reports=reports;
	}
	@XmlElement(name="report")
	public StepReports getReports() {
		return reports;
	}
	// Saves the whole task, including its current step reports, through the repository.
	@Override
	public void report() {
		repo.save(this);
	}
	@Override
	public void add(StepReport stepReport) {
		// Creates the report holder lazily on the first reported step.
		if (reports==null) reports=new StepReports();
		reports.add(stepReport);
	}
	@Override
	@XmlTransient
	public int getCompleted() {
		return reports!=null?reports.getCompleted():0;
	}
	@Override
	public void throwIfMaxErrors() {
		// Does nothing before any step was reported; otherwise the StepReports rule decides
		// whether to throw.
		if (reports!=null) {
			reports.throwIfMaxErrors();
		}		
	}
	@Override
	@XmlTransient
	public int getFailures() {
		return reports!=null?reports.getFailures():0;
	}
	// Equality and hash depend only on id, which TaskBuilder always sets; a Task without an id
	// cannot be hashed or compared.
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (!(obj instanceof Task)) return false;
		return id.equals(((Task) obj).id);
	}
	
	@Override
	public String toString() {
		return String
				.format("Task [id=%s, status=%s, createdOn=%s, startedAt=%s, completedAt=%s, error=%s, epjTaskClassname=%s, data=%s, reports=%s]",
						id, getStatus(), createdOn, startedAt, completedAt,
						error, type, data, reports);
	}
	
	
}
