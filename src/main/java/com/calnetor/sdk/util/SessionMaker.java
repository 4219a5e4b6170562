/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.calnetor.sdk.util;

public class SessionMaker {
}
