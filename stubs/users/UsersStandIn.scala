// Stand-in for the users service, another program: it knows the logins of the setting users.logins.
package users

import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.RPC2
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

object UsersStandIn extends RPC2 {
  private lazy val configuration = Configuration(ConfigFactory.load())

  override def initRPC2() = (configuration, "users", "users", Seq((get _, "user.read", None, None)))

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val login = (message \ "login").asOpt[String]
    if (login.exists(configuration.get[Seq[String]]("users.logins").contains)) Json.obj("login" -> login).toString()
    else Json.obj("error" -> 404).toString()
  }

  def main(args: Array[String]): Unit = ()
}
