/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.calnetor.sdk.common;

public class CommonVariable {
}
