/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.calnetor.sdk.compress;

public class BabpiZip {
}
