// Stand-in for the maker's RPC server: a queue a routing key, answered to the reply-to address.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, Delivery}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  locally {
    val (_, name, exchange, handlers) = initRPC2()
    val channel = RabbitMQ.connection.createChannel()
    channel.exchangeDeclare(exchange, "direct")
    handlers.foreach { case (handler, routingKey, _, _) =>
      val queue = s"$name.$routingKey"
      channel.queueDeclare(queue, false, false, true, null)
      channel.queueBind(queue, exchange, routingKey)
      channel.basicConsume(queue, true, (_: String, delivery: Delivery) => {
        val properties = delivery.getProperties
        val headers = Option(properties.getHeaders).fold(Map[String, Any]())(_.asScala.toMap)
        val answer = handler(Json.parse(delivery.getBody), headers, headers.get("module").fold("")(_.toString), headers.get("user").fold("")(_.toString))
        channel.basicPublish("", properties.getReplyTo, new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes("UTF-8"))
      }, (_: String) => ())
    }
  }
}
