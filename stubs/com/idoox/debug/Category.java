/* Stand-in of the host runtime: the older log category, handing on to java.util.logging too. */
package com.idoox.debug;

public class Category extends org.ixretia.logging.Category {

    private Category(String name) {
        super(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }
}
