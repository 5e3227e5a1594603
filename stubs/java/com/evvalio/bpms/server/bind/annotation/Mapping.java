package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the host platform: names the command a controller method serves; with
 * session=true the caller needs a live session (parameter sid).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mapping {
	String value();

	boolean session() default true;

	String noSessionReason() default "";

	String noSessionEvaluate() default "";
}
