package com.calnetor.sdk.security;

/**
 * Declares a public class with no fields, constructors or methods.
 */
public class BabpiMsgEnc {
}
