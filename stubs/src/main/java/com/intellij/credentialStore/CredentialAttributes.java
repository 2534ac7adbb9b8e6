// Stand-in for the IntelliJ Platform API: names one secret in the password safe.
package com.intellij.credentialStore;

public record CredentialAttributes(String serviceName) {
}
