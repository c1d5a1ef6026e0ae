package com.obrivia.feishuantirecall;

import java.io.File;

/** The files dir of an installed app, as the system lays it out. */
final class ProfilePaths {
    static File filesDir(String pkg) {
        return new File("/data/data/" + pkg + "/files");
    }

    private ProfilePaths() {}
}
