// Stand-in of the plan engine's IModelElement (an element of a plan model); the engine itself is
// not part of this project.
package com.garnolor.dqc.model.elements;

/**
 * Element of a plan model.
 */
public interface IModelElement {
}
