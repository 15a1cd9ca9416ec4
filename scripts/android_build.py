#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
target/aars, puts their classes on the class path (target/classes), compiles the app's and the libraries'
resources together with Debian's aapt into target/resources.ap_, writes the R classes of the app and of every
library package to target/generated-sources/r, and tells Robolectric where the compiled resources are."""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_PACKAGE = "com.qualadex.android"


def main(basedir, target):
    aars, work = os.path.join(target, "aars"), os.path.join(target, "aar")
    classes, gen = os.path.join(target, "classes"), os.path.join(target, "generated-sources", "r")
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(work, name[:-4])
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes, [n for n in j.namelist() if n.endswith(".class")])
        res = os.path.join(out, "res")
        r_txt = os.path.join(out, "R.txt")
        if os.path.isdir(res) and os.listdir(res):
            for root, _, files in os.walk(res):
                for f in files:
                    if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                        path = os.path.join(root, f)
                        with open(path, encoding="utf-8") as fh:
                            text = fh.read()
                        fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                        if fixed != text:
                            with open(path, "w", encoding="utf-8") as fh:
                                fh.write(fixed)
            res_dirs.append(res)
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as fh:
                package = re.search(r'package="([^"]+)"', fh.read()).group(1)
            if package not in packages:
                packages.append(package)
    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "-M", manifest, "-S", os.path.join(basedir, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--auto-add-overlay", "-I", FRAMEWORK, "-J", gen, "-F", apk, "--custom-package", R_PACKAGE,
            "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                 % (apk, manifest, R_PACKAGE))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
