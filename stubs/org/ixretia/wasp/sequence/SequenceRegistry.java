/*
 * Stand-in of the host runtime: the sequence registry. With a store folder, store() writes a
 * sequence and its records there, and a provider that registers gets its stored sequences back.
 */
package org.ixretia.wasp.sequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ixretia.wasp.webservice.Processing;

public class SequenceRegistry implements ISequenceRegistry {

    private final Map<String, ISequence> sequences = new ConcurrentHashMap<>();
    private final Map<String, Provider> providers = new ConcurrentHashMap<>();
    private final File folder;

    /** @param folder where sequences are stored, or null to keep them in memory only */
    public SequenceRegistry(File folder) {
        this.folder = folder;
    }

    public ISequence getSequence(String id, boolean output, Processing owner, boolean persistent) {
        return sequences.computeIfAbsent(key(id, output), k -> new StoredSequence(id, output, owner, this));
    }

    public ISequence createSequence(String id, boolean output, Processing owner, boolean persistent) {
        return getSequence(id, output, owner, persistent);
    }

    public Collection<ISequence> getSequences() {
        return sequences.values();
    }

    public Provider getProvider(String namespace) {
        return providers.get(namespace);
    }

    /** Registers the provider, then hands it each of its stored sequences. */
    public void addProvider(String namespace, Provider provider) {
        providers.put(namespace, provider);
        File[] stored = folder == null ? null : folder.listFiles(File::isDirectory);
        for (File directory : stored == null ? new File[0] : stored) {
            try {
                StoredSequence sequence = load(directory, namespace, provider);
                if (sequence != null) {
                    sequences.put(key(sequence.getID(), sequence.isOutput()), sequence);
                    provider.onLoad(sequence);
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Can't load the sequence stored in " + directory, e);
            }
        }
    }

    public void removeProvider(String namespace) {
        providers.remove(namespace);
    }

    private static String key(String id, boolean output) {
        return (output ? "out-" : "in-") + URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    private StoredSequence load(File directory, String namespace, Provider provider)
            throws IOException, ClassNotFoundException {
        StoredSequence sequence;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(directory, "sequence")))) {
            sequence = (StoredSequence) in.readObject();
        }
        if (!namespace.equals(sequence.getProviderName())) {
            return null;
        }
        sequence.registry = this;
        sequence.owner = Processing.find(sequence.ownerPath);
        sequence.records = new ArrayList<>();
        for (File file : directory.listFiles((d, name) -> name.endsWith(".record"))) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                ISequence.MessageRecord record = sequence.createMessageRecord();
                record.setMessageNumber(in.readLong());
                record.setDelivered(in.readBoolean());
                record.setProviderMetadata(in.readObject());
                byte[] data = (byte[]) in.readObject();
                if (data != null) {
                    record.setProviderData(provider.loadMessageProviderData(new ByteArrayInputStream(data)));
                }
                sequence.records.add(record);
            }
        }
        return sequence;
    }

    private File directory(ISequence sequence) {
        File directory = new File(folder, key(sequence.getID(), sequence.isOutput()));
        directory.mkdirs();
        return directory;
    }

    /** Writes the sequence and those of its records that changed since they were written. */
    void write(StoredSequence sequence) {
        if (folder == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory(sequence), "sequence")))) {
            out.writeObject(sequence);
        } catch (IOException e) {
            throw new IllegalStateException("Can't store " + sequence, e);
        }
        synchronized (sequence) {
            sequence.records.stream().filter(record -> record.changed).forEach(record -> write(sequence, record));
        }
    }

    void write(ISequence sequence, ISequence.MessageRecord record) {
        Provider provider = providers.get(String.valueOf(sequence.getProviderName()));
        if (folder == null || provider == null) {
            return;
        }
        File file = new File(directory(sequence), record.getMessageNumber() + ".record");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(record.getMessageNumber());
            out.writeBoolean(record.isDelivered());
            out.writeObject(record.getProviderMetadata());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (record.getProviderData() != null) {
                provider.storeMessageProviderData(record.getProviderData(), data);
            }
            out.writeObject(record.getProviderData() == null ? null : data.toByteArray());
            record.changed = false;
        } catch (IOException e) {
            throw new IllegalStateException("Can't store message " + record.getMessageNumber() + " of " + sequence, e);
        }
    }

    /** The stand-in's sequence. */
    static final class StoredSequence extends ISequence {

        private static final long serialVersionUID = 1L;

        final String ownerPath;
        transient Processing owner;
        transient SequenceRegistry registry;

        StoredSequence(String id, boolean output, Processing owner, SequenceRegistry registry) {
            super(id, output);
            this.owner = owner;
            this.ownerPath = owner == null ? null : owner.getPath();
            this.registry = registry;
        }

        public Processing getProcessing() {
            return owner;
        }

        public void store() {
            registry.write(this);
        }

        void store(MessageRecord record) {
            registry.write(this, record);
        }
    }
}
