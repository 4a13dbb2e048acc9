// Stand-in of the plan engine's ModelMessages (the messages of a model validation); the engine
// itself is not part of this project.
package com.garnolor.dqc.model.messages;

/**
 * Messages of a model validation.
 */
public class ModelMessages {
}
