/*
 * Keeps one running cron4j Scheduler per job id, and each scheduler runs AbstractFormat.execute
 * for its job. insert starts a scheduler only for seven-field expressions, delete stops and drops
 * one, update deletes then reinserts, and resetCron restarts an existing entry.
 */
package util

import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.Job
import fr.aquasys.rabbitmq.util.LogUtil
import it.sauronsoftware.cron4j.Scheduler
import job.AbstractFormat

import scala.util.Try

object ScheduledJobs {

  private var jobs : Map[Long, Scheduler] = Map()


  def insert(id : Long, job: Job)
            (implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil): Unit = {

    if (job.cron.nonEmpty) {
      val split = job.cron.get.split(" ").toSeq
      // Any other field count schedules nothing, so a five-field "0 12 * * *" is skipped without
      // notice.
      if (split.nonEmpty && split.length == 7)  {
        val scheduled = new Scheduler()

        // cut the first and last field of the 7-field expression for cron4j
        scheduled.schedule(split.slice(1, 6).mkString(" "), new Runnable {
          override def run(): Unit = AbstractFormat.execute(job)(jobExecutionDao, logutil)
        })
        scheduled.start()
        jobs = jobs + (id -> scheduled)
      }
    }

  }

  def resetCron(job: Job)
               (implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil): Unit = {
    if (job.cron.nonEmpty) {
      // Does nothing when the id has no scheduler, and unlike insert it does not check the field
      // count.
      jobs.get(job.id) foreach (sc => {
        sc.stop()
        jobs = jobs - job.id

        Thread.sleep(500)

        val scheduled = new Scheduler()

        scheduled.schedule(job.cron.get.split(" ").slice(1, 6).mkString(" "), new Runnable {
          override def run(): Unit = AbstractFormat.execute(job)(jobExecutionDao, logutil)
        })
        scheduled.start()
        jobs = jobs + (job.id -> scheduled)

      })
    }
  }

  def delete(id: Long): Unit = {
    // Try turns the missing-key exception from jobs(id) into None.
    Try(jobs(id)).toOption match {
      case Some(scheduled : Scheduler) =>
        scheduled.stop()
        jobs = jobs - id
      case None => println("No job found for id : " + id)
    }
  }

  def update(job: Job)
            (implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil): Unit = {
    job.cron match {
      case Some(_) => {
        delete(job.id)
        Thread.sleep(500)
        insert(job.id, job)
      }
      // A job whose cron was cleared only loses its scheduler.
      case None => delete(job.id)
    }
  }
}
