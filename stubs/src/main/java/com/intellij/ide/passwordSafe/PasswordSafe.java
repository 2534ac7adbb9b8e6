// Stand-in for the IntelliJ Platform API: the password safe, kept in memory for the run.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    public static PasswordSafe getInstance() { return INSTANCE; }

    public String getPassword(CredentialAttributes attributes) { return secrets.get(attributes.serviceName()); }

    /** null deletes the secret. */
    public void setPassword(CredentialAttributes attributes, String password) {
        if (password == null) secrets.remove(attributes.serviceName());
        else secrets.put(attributes.serviceName(), password);
    }
}
