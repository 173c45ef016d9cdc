#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied into <target>/aars: their classes (classes.jar and
libs/*.jar) into <target>/classes, their res/ into <target>/aar-res/<name>/res, rewritten where Debian's aapt v1
rejects a value file, and writes <target>/aar-res.txt ("<res dir>\t<package>" for each AAR with resources)."""
import io, os, re, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
listing = []


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.endswith("module-info.class") or name.upper().startswith("META-INF/") and not name.startswith("META-INF/services/"):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text):
    # aapt v1 wants ids as items.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # in a declare-styleable, android: attrs lose their format, and an attr is given only once
    def styleable(m):
        seen = set()

        def attr(a):
            attrs = a.group(1)
            name = re.search(r'name="([^"]+)"', attrs).group(1)
            if name in seen:
                return ""
            seen.add(name)
            if name.startswith("android:"):
                attrs = re.sub(r'\s*format="[^"]*"', "", attrs)
            return "<attr%s/>" % attrs

        return re.sub(r'<attr\b([^>]*?)/>', attr, m.group(0))

    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)


for aar in sorted(os.listdir(os.path.join(target, "aars"))):
    if not aar.endswith(".aar"):
        continue
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(target, "aars", aar)) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(z.read(entry))
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        base = os.path.join(target, "aar-res", name)
        for entry in res:
            data = z.read(entry)
            if entry.startswith("res/values") and entry.endswith(".xml"):
                data = fix_values(data.decode("utf-8")).encode("utf-8")
            out = os.path.join(base, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
        listing.append("%s\t%s" % (os.path.join(base, "res"), package))

with open(os.path.join(target, "aar-res.txt"), "w") as f:
    f.write("".join(line + "\n" for line in listing))
