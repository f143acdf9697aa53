// Stand-in for Google's APK expansion zip library (not served): it finds the expansion files of
// the given versions in <external storage>/Android/obb/<package>.
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        List<File> files = new ArrayList<>();
        // The patch file comes first, so its entries win over the main file's.
        if (patchVersion > 0) {
            files.add(new File(obbDir, "patch." + patchVersion + "." + ctx.getPackageName() + ".obb"));
        }
        if (mainVersion > 0) {
            files.add(new File(obbDir, "main." + mainVersion + "." + ctx.getPackageName() + ".obb"));
        }
        return new ZipResourceFile(files);
    }
}
