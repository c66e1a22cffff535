/*
 * Helpers shared by the tests. They start one application lazily, after running
 * users.UsersStandIn.main, then make RPC calls as a chosen user, publish on the job topic, create
 * jobs and catch messages published to the job exchange in local queues.
 */
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.rabbitmq.client.Delivery
import fr.aquasys.rabbitmq.api.RabbitMQ
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json._

object Service {
  lazy val app = {
    users.UsersStandIn.main(Array())
    new GuiceApplicationBuilder().build()
  }

  def call(key: String, message: JsValue = Json.obj(), user: String = "admin"): JsValue = {
    // Touching app forces the lazy startup before the first call.
    app
    // .get throws if the RPC call gives no reply.
    Json.parse(RabbitMQ.call(JOB_EXCHANGE, key, message, Map("user" -> user)).get)
  }

  def input(name: String, parameters: JsObject = Json.obj(), cron: Option[String] = None): JsObject =
    // Defaults to routingKey "worker" and jobType "test"; given parameters replace these, since ++
    // keeps right-hand values.
    Json.obj("name" -> name, "cron" -> cron, "parameters" -> (Json.obj("routingKey" -> "worker", "jobType" -> "test") ++ parameters))
  def job(name: String, parameters: JsObject = Json.obj(), cron: Option[String] = None): Long = id(call(JOB_CREATED, input(name, parameters, cron)))
  /**
   * Always renames the job to "updated" and sends no cron.
   */
  def update(id: Long, parameters: JsObject = Json.obj()): JsValue = call(JOB_UPDATED, input("updated", parameters) + ("id" -> JsNumber(id)))
  def publish(key: String, message: JsObject): Unit = RabbitMQ.publish(JOB_TOPIC, key, message)
  def read(id: Long): JsObject = Json.obj("id" -> id, "user" -> "admin")
  def id(value: JsLookup): Long = (value \ "id").as[Long]
  def ids(value: JsValue): Seq[Long] = value.as[Seq[JsObject]].map(id(_))
  def execute(jobId: Long): Long = id(call(JOB_EXECUTE_RPC, read(jobId)))
  def executions(jobId: Long): JsValue = call(JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> jobId))
  /**
   * Polls up to 75 times, sleeping one second before each read, returns the first value that
   * passes ok, and otherwise reads once more.
   */
  def eventually[T](value: => T)(ok: T => Boolean): T = (1 to 75).iterator.map { _ => Thread.sleep(1000); value }.find(ok).getOrElse(value)

  def worker(key: String): LinkedBlockingQueue[JsValue] = {
    app
    val queue = new LinkedBlockingQueue[JsValue]()
    val channel = RabbitMQ.connection.createChannel()
    // queueDeclare with no arguments creates a server-named, exclusive, auto-delete queue. Binding
    // it with the key makes it receive what the service publishes to that key, acknowledged
    // automatically.
    val name = channel.queueDeclare().getQueue
    channel.queueBind(name, JOB_EXCHANGE, key)
    channel.basicConsume(name, true, (_: String, delivery: Delivery) => queue.put(Json.parse(delivery.getBody)), (_: String) => ())
    queue
  }

  /**
   * Returns null if nothing arrives within the wait.
   */
  def next(worker: LinkedBlockingQueue[JsValue], seconds: Int = 5): JsValue = worker.poll(seconds, TimeUnit.SECONDS)
}
