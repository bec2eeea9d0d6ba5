/*
 * Stand-in for the enum of the Mule runtime's mule-sdk-api, which no registry here serves, written
 * from its one caller, TextractExtension.
 */
package org.mule.sdk.api.meta;

public enum JavaVersion {
    JAVA_17
}
