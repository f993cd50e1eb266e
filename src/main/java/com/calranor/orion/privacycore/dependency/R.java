package com.calranor.orion.privacycore.dependency;

public final class R {
    private R() {}
}
