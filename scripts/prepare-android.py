#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin at generate-sources).

Maven puts no AAR on a class path and Debian's aapt (v1) cannot read some AAR
resources, so this script:
  1. unpacks the classes of every AAR that dependency:build-classpath listed
     into <build>/classes (AARs only the tests need into <build>/test-classes);
  2. copies each AAR's res/ and rewrites what aapt v1 refuses;
  3. runs aapt once (app res first, then the AARs' res) into <build>/resources.ap_
     and writes R.java for the manifest package, for com.elvalio.mobiledialer.app
     and for every AAR package (those keep only the symbols of the AAR's R.txt);
  4. writes com/android/tools/test_config.properties for Robolectric;
  5. links into <build>/kotlin-sources the .kt files of src/main/java that the
     pom's <exclude> list (the files kept out of the build) does not name.
Usage: prepare-android.py BUILD_DIR (run from the project directory).
"""
import fnmatch
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
SECOND_R_PACKAGES = ["com.elvalio.mobiledialer.app"]

base = os.getcwd()
build = os.path.abspath(sys.argv[1])
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
aar_dir = os.path.join(build, "aars")
gen_dir = os.path.join(build, "generated-sources/r")


def read_paths(name):
    path = os.path.join(build, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/"):
                continue
            jar.extract(entry, dest)


def explode(aar, classes_dest):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_dir, name)
    stamp = out + ".stamp"
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as zf:
            for entry in zf.namelist():
                if entry.startswith(("res/", "assets/")) or entry in ("AndroidManifest.xml", "R.txt"):
                    zf.extract(entry, out)
            for entry in zf.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unzip_jar(zf.read(entry), classes_dest)
        rewrite_res(os.path.join(out, "res"))
        open(stamp, "w").close()
    return out


def rewrite_res(res):
    """Rewrites an exploded AAR's resources into what aapt v1 accepts."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    values = []
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                path = os.path.join(root, f)
                text = open(path, encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
                values.append((path, text))
    for path, text in values:
        new = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                     r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def package_of(manifest_path):
    return re.search(r'package="([^"]+)"', open(manifest_path, encoding="utf-8").read()).group(1)


def parse_r(text):
    """Returns {(type, name): declaration} of an aapt R.java without comments."""
    decls = {}
    for cls in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for f in re.finditer(r"public static final (int(?:\[\])?) (\w+)\s*=\s*(.*?);", cls.group(2), re.S):
            decls[(cls.group(1), f.group(2))] = f.group(0)
    return decls


def write_r(package, decls, keys):
    types = {}
    for key in keys:
        if key in decls:
            types.setdefault(key[0], []).append(decls[key])
    lines = ["package %s;" % package, "", "public final class R {"]
    for t in sorted(types):
        lines.append("    public static final class %s {" % t)
        lines += ["        " + d for d in types[t]]
        lines.append("    }")
    lines.append("}")
    out = os.path.join(gen_dir, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w").write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    main_aars = read_paths("aar-main.txt")
    test_aars = [a for a in read_paths("aar-all.txt") if a not in main_aars]
    exploded = [explode(a, classes) for a in main_aars]
    for a in test_aars:
        explode(a, test_classes)

    assets = os.path.join(build, "merged-assets")
    shutil.rmtree(assets, ignore_errors=True)
    for src in [os.path.join(base, "src/main/assets")] + [os.path.join(e, "assets") for e in exploded]:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)

    shutil.rmtree(gen_dir, ignore_errors=True)
    os.makedirs(gen_dir)
    apk = os.path.join(build, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK_RES,
           "-F", apk, "-J", gen_dir, "-S", os.path.join(base, "src/main/res")]
    for e in exploded:
        if os.path.isdir(os.path.join(e, "res")):
            cmd += ["-S", os.path.join(e, "res")]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("aapt failed")

    package = package_of(manifest)
    r_path = os.path.join(gen_dir, package.replace(".", "/"), "R.java")
    text = re.sub(r"\s*/\*\*.*?\*/", "", open(r_path).read(), flags=re.S)
    # aapt v1 does not know android:lStar (dropped above); core still reads its index.
    text = re.sub(r"( +)public static final int ColorStateListItem_lStar = (\w+);",
                  r"\1public static final int ColorStateListItem_android_lStar = \2;\n\g<0>", text)
    open(r_path, "w").write(text)
    decls = parse_r(text)
    for other in SECOND_R_PACKAGES:
        write_r(other, decls, decls.keys())
    for e in exploded:
        r_txt = os.path.join(e, "R.txt")
        if not os.path.exists(r_txt) or package_of(os.path.join(e, "AndroidManifest.xml")) == package:
            continue
        keys = [tuple(line.split()[1:3]) for line in open(r_txt) if line.strip()]
        if keys:
            write_r(package_of(os.path.join(e, "AndroidManifest.xml")), decls, keys)

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (manifest, apk))

    java = os.path.join(base, "src/main/java")
    excluded = re.findall(r"<exclude>([^<]+)</exclude>", open(os.path.join(base, "pom.xml")).read())
    kotlin = os.path.join(build, "kotlin-sources")
    shutil.rmtree(kotlin, ignore_errors=True)
    for root, _, files in os.walk(java):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), java)
            if f.endswith(".kt") and not any(fnmatch.fnmatch(rel, e) for e in excluded):
                os.makedirs(os.path.dirname(os.path.join(kotlin, rel)), exist_ok=True)
                os.symlink(os.path.join(root, f), os.path.join(kotlin, rel))

main()
