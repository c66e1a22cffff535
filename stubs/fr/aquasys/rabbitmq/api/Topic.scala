// Stand-in for the maker's topic listener: a queue of its own bound to every key of the topic.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.Delivery
import play.api.libs.json.{JsValue, Json}

trait Topic {
  def initTopic(): (String, (String, JsValue) => Unit)

  locally {
    val (exchange, handler) = initTopic()
    val channel = RabbitMQ.connection.createChannel()
    channel.exchangeDeclare(exchange, "topic")
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, exchange, "#")
    channel.basicConsume(queue, true, (_: String, delivery: Delivery) =>
      handler(delivery.getEnvelope.getRoutingKey, Json.parse(delivery.getBody)), (_: String) => ())
  }
}
