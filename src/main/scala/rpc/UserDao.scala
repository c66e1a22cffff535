/*
 * Reads a user by login through an RPC call; if no reply comes back, the result is a UserInput
 * with error 504.
 */
package rpc

import dto.UserInput
import fr.aquasys.rabbitmq.api.RabbitMQ
import play.api.libs.json.Json

class UserDao {
  def get(login: String): UserInput =
    RabbitMQ.call("users", "user.read", Json.obj("login" -> login)).fold(UserInput(error = Some(504)))(Json.parse(_).as[UserInput])
}
