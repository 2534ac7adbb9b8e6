// Stand-in for the IntelliJ Platform API: whether settings roam between machines.
package com.intellij.openapi.components;

public enum RoamingType { DEFAULT, DISABLED }
