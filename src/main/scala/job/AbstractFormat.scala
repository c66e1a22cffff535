/*
 * Starts a job run: the execution row is created first so that its id can go into the message
 * published on the job exchange under the job's routing key, together with the job id and
 * parameters. It returns the created execution.
 */
package job

import domain.JobParameter
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.{Job, JobExecution}
import fr.aquasys.rabbitmq.api.RabbitMQ
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

object AbstractFormat {
  def execute(job: Job)(implicit jobExecutionDao: JobExecutionDao, logUtil: LogUtil): JobExecution = {
    val parameters = JobParameter.fromJob(job)
    val execution = jobExecutionDao.create(job.id)
    RabbitMQ.publish(JobRouting.JOB_EXCHANGE, parameters.routingKey,
      Json.obj("jobExecutionId" -> execution.id, "jobId" -> job.id, "parameters" -> parameters))
    execution
  }
}
