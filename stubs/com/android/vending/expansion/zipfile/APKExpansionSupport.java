/* Stand-in for the Play APK expansion zip library (shipped as source with the old SDK, not
 * served by any registry): finds the app's expansion files in its obb folder. */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * The paths of "main.<mainVersion>.<package>.obb" and "patch.<patchVersion>.<package>.obb" in
     * the shared storage's Android/obb/<package> folder, main first, only those that exist.
     */
    public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion) {
        List<String> found = new ArrayList<String>();
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (main.isFile()) {
            found.add(main.getPath());
        }
        if (patch.isFile()) {
            found.add(patch.getPath());
        }
        return found.toArray(new String[0]);
    }

    /** One ZipResourceFile over the existing expansion files; the patch wins over main. */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        return new ZipResourceFile(getAPKExpansionFiles(context, mainVersion, patchVersion));
    }
}
