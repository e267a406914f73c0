/*
 * Version constants; consultar sends VERSION_CODE in its User-Agent header.
 */
package com.bralador.misistema;

final class BuildInfo {
    static final String VERSION_NAME = "2.1.0";
    static final int VERSION_CODE = 4;
}
