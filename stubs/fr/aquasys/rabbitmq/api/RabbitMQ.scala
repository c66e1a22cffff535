// Stand-in for the maker's RabbitMQ library: one AMQP connection, a publish and an RPC call.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client._
import com.rabbitmq.client.impl.ForgivingExceptionHandler
import com.typesafe.config.ConfigFactory
import play.api.libs.json.JsValue

import scala.jdk.CollectionConverters._
import scala.util.Try

object RabbitMQ {
  lazy val connection: Connection = {
    val config = ConfigFactory.load().getConfig("rabbitmq")
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("host"))
    factory.setPort(config.getInt("port"))
    factory.setUsername(config.getString("user"))
    factory.setPassword(config.getString("password"))
    factory.setExceptionHandler(new ForgivingExceptionHandler())
    factory.newConnection()
  }

  def publish(exchange: String, routingKey: String, message: JsValue): Unit = {
    val channel = connection.createChannel()
    channel.basicPublish(exchange, routingKey, null, message.toString.getBytes("UTF-8"))
    channel.close()
  }

  def call(exchange: String, routingKey: String, message: JsValue, headers: Map[String, AnyRef] = Map()): Option[String] = {
    val channel = connection.createChannel()
    val answer = Try(new RpcClient(new RpcClientParams().channel(channel).exchange(exchange).routingKey(routingKey).timeout(5000))
      .primitiveCall(new AMQP.BasicProperties.Builder().headers(headers.asJava).build(), message.toString.getBytes("UTF-8")))
    if (channel.isOpen) channel.close()
    answer.toOption.map(new String(_, "UTF-8"))
  }
}
