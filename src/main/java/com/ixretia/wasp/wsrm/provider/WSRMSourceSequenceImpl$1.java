/*
 * Declares an empty package-private class with no members, fields or behaviour.
 */
package com.ixretia.wasp.wsrm.provider;

class WSRMSourceSequenceImpl$1 {}
