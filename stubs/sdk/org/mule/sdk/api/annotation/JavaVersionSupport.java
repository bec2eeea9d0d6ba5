/*
 * Stand-in for the annotation of the Mule runtime's mule-sdk-api, which no registry here serves,
 * written from its one caller, TextractExtension.
 */
package org.mule.sdk.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.sdk.api.meta.JavaVersion;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaVersionSupport {

    JavaVersion[] value();
}
