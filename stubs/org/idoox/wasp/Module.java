/* Stand-in of the host runtime: a module the host loads, starts and stops. */
package org.idoox.wasp;

import org.idoox.config.Configurable;

public interface Module {

    void load(Configurable config);

    void init();

    void destroy();
}
