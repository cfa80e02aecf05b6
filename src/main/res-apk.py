#!/usr/bin/env python3
"""Builds the app's resources for Robolectric: python3 src/main/res-apk.py <project dir> <out dir> [aar...].

Debian's aapt (v1) compiles src/main/res against Debian's framework-res.apk (API 29) into
<out>/newlay-res.apk, and <out>/test-classes/com/android/tools/test_config.properties points
Robolectric at that apk and at src/main/AndroidManifest.xml.

aapt v1 always gives type id 1 to `attr` (it aborts otherwise), while android/R.java has
color 0x7f01, drawable 0x7f02, mipmap 0x7f03, style 0x7f04, xml 0x7f05. res/values/public.xml
fixes the ids one type up; this script then drops the empty attr type from resources.arsc and
moves every type id and 0x7f reference down one, in the table and in the compiled XML files.

Robolectric also needs androidx.test classes that Maven only has as .aar files: the classes.jar
of each aar given is written to <out>/aar/<aar name>.jar for the test classpath.
"""
import re
import struct
import subprocess
import sys
import zipfile
from pathlib import Path

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Manifest attributes that API 29's framework-res does not know: aapt's copy goes without them.
# Robolectric takes components, icon and theme from the apk's compiled manifest (and the target
# SDK from the text); it checks neither of these two.
NEWER_ATTRS = r'\s+android:(dataExtractionRules="[^"]*"|foregroundServiceType="remoteMessaging")'
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def down(ref):
    if ref >> 24 != 0x7F:
        return ref
    if (ref >> 16) & 0xFF < 2:
        sys.exit("res-apk: reference to an app attr 0x%08x" % ref)
    return ref - 0x10000


def fix_value(buf, at):  # a Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[at + 3] in REF_TYPES:
        struct.pack_into("<I", buf, at + 4, down(struct.unpack_from("<I", buf, at + 4)[0]))


def chunks(buf, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from("<HHI", buf, start)
        yield ctype, hsize, start, size
        start += size


def drop_first_string(pool):  # a UTF-8 string pool without styles
    _, hsize, _, count, styles, flags, start, _ = struct.unpack_from("<HHIIIIII", pool, 0)
    if not flags & 0x100 or styles:
        sys.exit("res-apk: type strings not plain UTF-8")
    offs = struct.unpack_from("<%dI" % count, pool, hsize)
    data = bytes(pool[start + offs[1]:]).rstrip(b"\0") + b"\0"
    data += b"\0" * (-len(data) % 4)
    new_start = hsize + 4 * (count - 1)
    out = bytearray(struct.pack("<HHIIIIII", 1, hsize, new_start + len(data), count - 1, 0, flags, new_start, 0))
    out += struct.pack("<%dI" % (count - 1), *[o - offs[1] for o in offs[1:]]) + data
    return out


def fix_type(buf, at, hsize):
    count, entries = struct.unpack_from("<II", buf, at + 12)
    for off in struct.unpack_from("<%dI" % count, buf, at + hsize):
        if off == 0xFFFFFFFF:
            continue
        e = at + entries + off
        esize, eflags = struct.unpack_from("<HH", buf, e)
        if not eflags & 1:
            fix_value(buf, e + esize)
            continue
        struct.pack_into("<I", buf, e + 8, down(struct.unpack_from("<I", buf, e + 8)[0]))
        for i in range(struct.unpack_from("<I", buf, e + 12)[0]):
            m = e + esize + 12 * i
            struct.pack_into("<I", buf, m, down(struct.unpack_from("<I", buf, m)[0]))
            fix_value(buf, m + 4)


def fix_table(arsc):
    buf = bytearray(arsc)
    out = bytearray(buf[:12])
    for ctype, hsize, at, size in chunks(buf, 12, len(buf)):
        if ctype != 0x0200:
            out += buf[at:at + size]
            continue
        type_strings, last_type, key_strings = struct.unpack_from("<III", buf, at + 268)
        key_size = struct.unpack_from("<I", buf, at + key_strings + 4)[0]
        types_size = struct.unpack_from("<I", buf, at + type_strings + 4)[0]
        types = drop_first_string(buf[at + type_strings:at + type_strings + types_size])
        body = bytearray()
        for ctype2, hsize2, at2, size2 in chunks(buf, at + key_strings + key_size, at + size):
            if ctype2 in (0x0201, 0x0202):
                if buf[at2 + 8] == 1:  # the attr type: must be empty
                    if struct.unpack_from("<I", buf, at2 + 12)[0]:
                        sys.exit("res-apk: the app declares attrs")
                    continue
                buf[at2 + 8] -= 1
                if ctype2 == 0x0201:
                    fix_type(buf, at2, hsize2)
            body += buf[at2:at2 + size2]
        head = bytearray(buf[at:at + hsize])
        struct.pack_into("<I", head, 4, hsize + len(types) + key_size + len(body))
        struct.pack_into("<III", head, 268, hsize, last_type - 1, hsize + len(types))
        out += head + types + buf[at + key_strings:at + key_strings + key_size] + body
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def fix_xml(xml):
    buf = bytearray(xml)
    for ctype, hsize, at, size in chunks(buf, 8, len(buf)):
        if ctype == 0x0102:  # start element: attributes after the 20-byte ResXMLTree_attrExt
            start, asize, count = struct.unpack_from("<HHH", buf, at + hsize + 8)
            for i in range(count):
                fix_value(buf, at + hsize + start + asize * i + 12)
    return bytes(buf)


def main(project, out, *aars):
    project, out = Path(project), Path(out)
    (out / "aar").mkdir(parents=True, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            (out / "aar" / (Path(aar).stem + ".jar")).write_bytes(z.read("classes.jar"))
    manifest = project / "src/main/AndroidManifest.xml"
    work = out / "aapt"
    work.mkdir(parents=True, exist_ok=True)
    (work / "AndroidManifest.xml").write_text(re.sub(NEWER_ATTRS, "", manifest.read_text()))
    raw = work / "raw.apk"
    subprocess.run(["aapt", "package", "-f", "-M", str(work / "AndroidManifest.xml"), "-S",
                    str(project / "src/main/res"), "-I", FRAMEWORK, "-F", str(raw)], check=True)
    apk = out / "newlay-res.apk"
    with zipfile.ZipFile(raw) as src, zipfile.ZipFile(apk, "w") as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = fix_table(data)
            elif info.filename.endswith(".xml"):
                data = fix_xml(data)
            dst.writestr(info, data)
    props = out / "test-classes/com/android/tools/test_config.properties"
    props.parent.mkdir(parents=True, exist_ok=True)
    props.write_text("android_merged_manifest=%s\nandroid_resource_apk=%s\n"
                     % (manifest.resolve(), apk.resolve()))


if __name__ == "__main__":
    main(*sys.argv[1:])
