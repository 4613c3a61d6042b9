#!/usr/bin/env python3
# Build step (run by exec-maven-plugin in generate-sources): unpacks the AARs that Maven copied to
# target/aars, builds the resource apk with Debian's aapt, keeps the ids of the first commit's R.java
# (public.xml, then type ids 0x01 and 0x02 exchanged, see BUILD.md), compiles the AndroidX R classes
# and writes Robolectric's test_config.properties.
import glob, os, re, shutil, struct, subprocess, sys, zipfile

T = os.path.abspath("target")
os.chdir(os.path.dirname(T))
classes, test_classes, gen = T + "/classes", T + "/test-classes", T + "/generated-sources/r"
apk, res_dirs, packages = T + "/resources.ap_", [], []

for f in sorted(glob.glob(T + "/aars/test/*.aar")):
    main = os.path.exists(T + "/aars/main/" + os.path.basename(f))
    out = T + "/aar/" + os.path.basename(f)[:-4]
    shutil.rmtree(out, ignore_errors=True)
    zipfile.ZipFile(f).extractall(out)
    for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes if main else test_classes)
    if not main:
        continue
    for v in glob.glob(out + "/res/values*/*.xml"):  # aapt1 wants <item type="id"> in values/
        text = open(v, encoding="utf-8").read()
        open(v, "w", encoding="utf-8").write(re.sub(r"<id name=", '<item type="id" name=', text))
    if os.path.isdir(out + "/res") and os.listdir(out + "/res"):
        res_dirs.append(out + "/res")
    package = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
    if os.path.exists(out + "/R.txt") and os.path.getsize(out + "/R.txt") and package != "androidx.viewpager":
        packages.append(package)

# public.xml from the first commit's R.java; anim is pinned at 0x7f02 and moved to 0x7f01 below
public = T + "/public/values"
os.makedirs(public, exist_ok=True)
lines, kind = [], None
for line in open("src/main/java/com/example/ins_padlock/R.java"):
    m = re.search(r"static final class (\w+)", line)
    kind = m.group(1) if m else kind
    m = re.search(r"static int (\w+) = (\d+);", line)
    if m:
        name, rid = m.group(1), int(m.group(2))
        rid = rid + 0x10000 if rid >> 16 == 0x7F01 else rid
        name = name.replace("Theme_", "Theme.") if kind == "style" else name
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, rid))
open(public + "/public.xml", "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
subprocess.check_call(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                       "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", T + "/public", "-S", "src/main/res"]
                      + sum([["-S", r] for r in res_dirs], []) + ["--extra-packages", ":".join(packages),
                       "-J", gen, "-F", apk] + (["-A", "src/main/assets"] if os.path.isdir("src/main/assets") else []))


def swap(rid):
    return rid ^ 0x30000 if rid >> 16 in (0x7F01, 0x7F02) else rid


def swap_at(buf, pos):
    struct.pack_into("<I", buf, pos, swap(struct.unpack_from("<I", buf, pos)[0]))


def swap_value(buf, pos):  # Res_value: size, res0, dataType, data; references and attributes only
    if buf[pos + 3] in (1, 2, 7, 8):
        swap_at(buf, pos + 4)


def arsc(buf):
    pos = struct.unpack_from("<H", buf, 2)[0]
    while pos < len(buf):
        kind, head, size = struct.unpack_from("<HHI", buf, pos)
        if kind == 0x0200:
            types = pos + struct.unpack_from("<I", buf, pos + 268)[0]
            offsets = types + struct.unpack_from("<H", buf, types + 2)[0]
            first, second = struct.unpack_from("<II", buf, offsets)
            struct.pack_into("<II", buf, offsets, second, first)
            sub = pos + head
            while sub < pos + size:
                skind, shead, ssize = struct.unpack_from("<HHI", buf, sub)
                if skind in (0x0201, 0x0202) and buf[sub + 8] in (1, 2):
                    buf[sub + 8] ^= 3
                if skind == 0x0201:
                    count, start = struct.unpack_from("<II", buf, sub + 12)
                    for i in range(count):
                        off = struct.unpack_from("<I", buf, sub + shead + 4 * i)[0]
                        if off == 0xFFFFFFFF:
                            continue
                        entry = sub + start + off
                        esize, flags = struct.unpack_from("<HH", buf, entry)
                        if flags & 1:
                            swap_at(buf, entry + 8)
                            for j in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                                swap_at(buf, entry + esize + 12 * j)
                                swap_value(buf, entry + esize + 12 * j + 4)
                        else:
                            swap_value(buf, entry + esize)
                sub += ssize
        pos += size


def xml(buf):
    pos = struct.unpack_from("<H", buf, 2)[0]
    while pos < len(buf):
        kind, head, size = struct.unpack_from("<HHI", buf, pos)
        if kind == 0x0180:
            for p in range(pos + head, pos + size, 4):
                swap_at(buf, p)
        elif kind == 0x0102:
            start, asize, count = struct.unpack_from("<HHH", buf, pos + head + 8)
            for i in range(count):
                swap_value(buf, pos + head + start + asize * i + 12)
        elif kind == 0x0104:
            swap_value(buf, pos + head + 4)
        pos += size


src = zipfile.ZipFile(apk)
items = [(i, bytearray(src.read(i))) for i in src.infolist()]
src.close()
with zipfile.ZipFile(apk, "w") as out:
    for info, data in items:
        if info.filename == "resources.arsc":
            arsc(data)
        elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            xml(data)
        out.writestr(info, bytes(data))

sources = []
for r in glob.glob(gen + "/**/R.java", recursive=True):
    if r.endswith(("com/example/ins_padlock/R.java", "androidx/viewpager/R.java")):
        continue
    text = open(r).read()
    open(r, "w").write(re.sub(r"0x7f0([12])", lambda m: "0x7f0" + ("2" if m.group(1) == "1" else "1"), text))
    sources.append(r)
subprocess.check_call(["javac", "-nowarn", "-d", classes] + sources)

os.makedirs(test_classes + "/com/android/tools", exist_ok=True)
open(test_classes + "/com/android/tools/test_config.properties", "w").write(
    "android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s\n"
    "android_custom_package=com.example.ins_padlock\n" % (os.getcwd(), apk))
