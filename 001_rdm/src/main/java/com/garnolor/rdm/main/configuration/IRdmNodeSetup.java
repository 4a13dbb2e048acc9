/*
 * Describes how a node is set up: its properties, the appenders that receive server messages, a
 * validate step, and optional startup phases to skip or to run after init.
 */
package com.garnolor.rdm.main.configuration;

import com.garnolor.mdm.be.shared.messages.IMessageAppender;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.rdm.manager.startup.IRdmStartupPhase;
import com.garnolor.rdm.manager.startup.StartupPhaseCode;
import com.garnolor.rdm.manager.startup.context.IRdmEnvStartupContext;

import java.util.Collection;
import java.util.Set;

public interface IRdmNodeSetup {

  IRdmNodeProperties getProperties();

  Collection<IMessageAppender<IServerMessage>> getMessageAppenders();

  void validate();

  /**
   * Both defaults return null rather than an empty collection, so code reading these values must
   * handle null.
   */
  default Set<StartupPhaseCode> getBlacklistedSteps() {
    return null;
  }

  default Collection<IRdmStartupPhase<IRdmEnvStartupContext>> getPostInitSteps() {
    return null;
  }
}
