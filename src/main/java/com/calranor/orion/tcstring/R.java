package com.calranor.orion.tcstring;

public final class R {
    private R() { }
}
