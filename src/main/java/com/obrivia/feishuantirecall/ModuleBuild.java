/*
 * Build constants for the module: numeric version code, version name, and release label.
 */
package com.obrivia.feishuantirecall;

final class ModuleBuild {
    final static int VERSION_CODE = 1036;
    final static String VERSION = "1.8.14-api102";
    final static String BUILD = VERSION + "-release-2";

    private ModuleBuild() {}
}
