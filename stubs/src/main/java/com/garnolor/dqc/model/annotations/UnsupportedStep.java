// Stand-in of the plan engine's UnsupportedStep annotation: the launch types a step cannot run
// on. The engine itself is not part of this project.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garnolor.dqc.commons.launch.LaunchType;

/**
 * Launch types a step does not support.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UnsupportedStep {

    LaunchType[] value();
}
