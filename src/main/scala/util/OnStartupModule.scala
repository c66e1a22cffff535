/*
 * At construction, runs the schema.sql resource against the database, then starts a cron scheduler
 * for every stored job that has a cron expression.
 */
package util

import javax.inject._

import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

@Singleton
class OnStartupModule @Inject() (implicit jobDao : JobDao, database : Database, logUtil: LogUtil, jobExecutionDao : JobExecutionDao) {

  Thread.sleep(500)

  database.withConnection(_.createStatement.execute(scala.io.Source.fromResource("schema.sql").mkString))

  jobDao.getAll.filter(_.cron.isDefined).foreach(job => ScheduledJobs.insert(job.id, job))
}
