package com.evvalio.apps.resource.interop.aslp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the host platform: the parameters of a service, each
 * "name:'x',required:true|false,desc:'..'[,allowEmpty:false]".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Meta {
	String[] parameter() default {};
}
