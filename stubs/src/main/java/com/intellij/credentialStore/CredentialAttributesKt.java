// Stand-in for the IntelliJ Platform API: the service name of a plugin's secret.
package com.intellij.credentialStore;

public final class CredentialAttributesKt {
    private CredentialAttributesKt() {}

    public static String generateServiceName(String subsystem, String key) {
        return "IntelliJ Platform " + subsystem + " — " + key;
    }
}
