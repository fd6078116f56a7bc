/* Stand-in of the host runtime: the registry of sequences and of their providers. */
package org.ixretia.wasp.sequence;

import org.ixretia.wasp.webservice.Processing;

public interface ISequenceRegistry {

    /** Finds the sequence, creating it when there is none. */
    ISequence getSequence(String id, boolean output, Processing owner, boolean persistent);

    ISequence createSequence(String id, boolean output, Processing owner, boolean persistent);

    void addProvider(String namespace, Provider provider);

    void removeProvider(String namespace);
}
