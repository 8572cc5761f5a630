#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Maven copies the AARs to target/aars; this script unpacks them, puts their classes into
target/classes, merges their manifests into the app's, links all resources with Debian's aapt
against framework-res.apk, writes R for the app and for each library package, and writes the
test_config.properties that tells Robolectric where the manifest and resources are.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

APP = "com.pelrozo.masters"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
OUT = os.path.join(TARGET, "android")
AAR_DIR = os.path.join(OUT, "aar")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TOOLS_NS = "http://schemas.android.com/tools"


def unpack(aar):
    """Unzips one AAR and copies the contents of its jars into target/classes."""
    name = os.path.basename(aar)[:-len(".aar")]
    dest = os.path.join(AAR_DIR, name)
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return dest


def patch_res(res):
    """Rewrites the few library XML forms that aapt 1 rejects."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r"<id\s+name=", '<item type="id" name=', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", new)
        elif os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def merge_manifests(libs):
    """The app's manifest with the libraries' permissions and application entries added."""
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", TOOLS_NS)
    app = ET.parse(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
    root = app.getroot()
    application = root.find("application")
    have = {(e.tag, e.get("{%s}name" % ANDROID_NS)) for e in root.iter()}
    entries = {(e.tag, e.get("{%s}name" % ANDROID_NS)): e for e in application}
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP)
        lib_root = ET.fromstring(text)
        for perm in lib_root.findall("uses-permission"):
            if ("uses-permission", perm.get("{%s}name" % ANDROID_NS)) not in have:
                root.insert(0, perm)
                have.add(("uses-permission", perm.get("{%s}name" % ANDROID_NS)))
        lib_app = lib_root.find("application")
        for entry in [] if lib_app is None else list(lib_app):
            key = (entry.tag, entry.get("{%s}name" % ANDROID_NS))
            if key in entries:
                # The same component in several libraries: its meta-data (Firebase's component
                # registrars) are joined.
                names = {child.get("{%s}name" % ANDROID_NS) for child in entries[key]}
                entries[key].extend(c for c in entry if c.get("{%s}name" % ANDROID_NS) not in names)
                continue
            entries[key] = entry
            application.append(entry)
    for element in root.iter():
        for attr in [a for a in element.attrib if a.startswith("{%s}" % TOOLS_NS)]:
            del element.attrib[attr]
    merged = os.path.join(OUT, "AndroidManifest.xml")
    app.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def read_symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = parts[0]
    return symbols


def write_library_r(package, lib_symbols, app_symbols):
    """A library's R class naming its own entries, each pointing at the app's R value."""
    by_type = {}
    for (res_type, name), java_type in lib_symbols.items():
        if (res_type, name) in app_symbols:
            by_type.setdefault(res_type, []).append((java_type, name))
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type in sorted(by_type):
        lines.append("    public static final class %s {" % res_type)
        for java_type, name in sorted(by_type[res_type], key=lambda e: e[1]):
            lines.append("        public static final %s %s = %s.R.%s.%s;" % (java_type, name, APP, res_type, name))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(R_DIR, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    libs = [unpack(aar) for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))]
    res_dirs = []
    for lib in libs:
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_res(res)
            res_dirs.append(res)
    manifest = merge_manifests(libs)
    apk = os.path.join(OUT, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-J", R_DIR, "--output-text-symbols", OUT, "-F", apk,
               "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    app_symbols = read_symbols(os.path.join(OUT, "R.txt"))
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        manifest_path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0 or not os.path.exists(manifest_path):
            continue
        package = ET.parse(manifest_path).getroot().get("package")
        if package and package != APP:
            write_library_r(package, read_symbols(r_txt), app_symbols)
    config = os.path.join(TARGET, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP))


if __name__ == "__main__":
    main()
