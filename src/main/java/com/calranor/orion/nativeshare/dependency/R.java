package com.calranor.orion.nativeshare.dependency;

public final class R
{
    private R() {}
}
