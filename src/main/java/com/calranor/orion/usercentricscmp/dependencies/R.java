package com.calranor.orion.usercentricscmp.dependencies;

public final class R {
    private R() { }
}
