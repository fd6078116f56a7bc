/* Stand-in of the host runtime: shared constants. */
package com.idoox.wasp;

public class Constants {

    public static final String UTF_8 = "UTF-8";
}
