// Part of a plain sign-in stand-in for the LINE SDK (not served by any registry): what a login asks for.
package com.linecorp.linesdk;

public enum Scope {
    PROFILE
}
