/*
 * This class is a module registered to Play framework. This module allows to register
 * service injection that we will need along the application, and starts onStartup methods
 */

import util.OnStartupModule
import controllers.{JobLogController, JobServiceController}
import com.google.inject.AbstractModule
import ping.PingController

class Module extends AbstractModule {
  /**
   * Bind the controllers as eager singletons
   * Bind the on startup method
   */
  override def configure() = {
    // Eager singletons are created when the injector starts, so OnStartupModule is constructed at
    // application startup rather than on first injection.
    bind(classOf[OnStartupModule]).asEagerSingleton()
    bind(classOf[JobServiceController]).asEagerSingleton()
    bind(classOf[JobLogController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
  }
}
