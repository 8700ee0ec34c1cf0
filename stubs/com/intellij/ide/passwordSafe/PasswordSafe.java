/*
 * Stand-in for the IDE's credential store. It keeps credentials in memory; when the system property
 * host.credential.store names a file, they are also kept there (user name and password per service name). Each change
 * is printed as "[credentials] SERVICE stored|cleared" (no secrets).
 */
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    private final Properties store = new Properties();

    private PasswordSafe() {
        Path file = file();
        if (file != null && Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                store.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static PasswordSafe getInstance() {
        return INSTANCE;
    }

    public synchronized Credentials get(CredentialAttributes attributes) {
        String key = attributes.getServiceName();
        if (!store.containsKey(key + ".password") && !store.containsKey(key + ".user")) {
            return null;
        }
        return new Credentials(store.getProperty(key + ".user"), store.getProperty(key + ".password"));
    }

    public synchronized void set(CredentialAttributes attributes, Credentials credentials) {
        String key = attributes.getServiceName();
        store.remove(key + ".user");
        store.remove(key + ".password");
        if (credentials != null) {
            if (credentials.getUserName() != null) {
                store.setProperty(key + ".user", credentials.getUserName());
            }
            if (credentials.getPasswordAsString() != null) {
                store.setProperty(key + ".password", credentials.getPasswordAsString());
            }
        }
        save();
        boolean empty = credentials == null || credentials.getPasswordAsString() == null
            || credentials.getPasswordAsString().isEmpty();
        // This printed line is the stub's own; the IDE's credential store prints nothing.
        host.Host.print("credentials", key + (empty ? " cleared" : " stored"));
    }

    public String getPassword(CredentialAttributes attributes) {
        Credentials credentials = get(attributes);
        return credentials == null ? null : credentials.getPasswordAsString();
    }

    public void setPassword(CredentialAttributes attributes, String password) {
        set(attributes, password == null ? null : new Credentials(attributes.getUserName(), password));
    }

    private void save() {
        Path file = file();
        if (file == null) {
            return;
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            store.store(writer, "credential store stand-in");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file() {
        String name = System.getProperty("host.credential.store");
        return name == null || name.isEmpty() ? null : Paths.get(name);
    }
}
