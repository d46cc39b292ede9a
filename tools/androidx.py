#!/usr/bin/env python3
"""Put Android libraries (AARs) on this Maven build's class path. Run it before `mvn test`,
and again when androidx.txt, src/main/res or src/main/AndroidManifest.xml change.

Maven cannot take AndroidX from Maven Central as it is: the POMs name AARs without
<type>aar</type>, pin exact versions that clash, and Maven puts no AAR on a class path.
So this script, with `mvn` as its only downloader:
 1. resolves the roots in androidx.txt as Gradle would (the highest version asked for wins);
 2. puts each AAR's classes.jar in the local Maven repository as aar.<groupId>:<artifactId>;
 3. runs aapt over src/main/res and every AAR's res/ for the R classes (the app's and each
    library's) and the resource APK that Robolectric loads, with its test_config.properties;
 4. writes the POMs <artifactId>-android-main and -android-test into the local repository:
    pom.xml takes everything through one dependency on each.
Its arguments go to mvn (e.g. -o, -Dmaven.repo.local=...).
Needs python3, mvn, a JDK, and Debian's aapt and android-framework-res.
"""
import os, re, sys, shutil, subprocess, zipfile, xml.etree.ElementTree as ET
from collections import defaultdict

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(BASE, 'target', 'androidx')  # scratch
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = '{http://schemas.android.com/apk/res/android}'
SHARED = 'com.pritarel.shared'  # the app's resources are also served as com.pritarel.shared.R
NO_DEPS = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'


def run(*cmd, check=True, **kw):
    r = subprocess.run(cmd, text=True, **kw)
    if r.returncode and check:
        sys.exit(f'{r.stdout or ""}{r.stderr or ""}\nfailed: {" ".join(cmd)}')
    return r


def mvn(pom, *goals, check=True):  # check=None: True if it worked, else its output
    r = run('mvn', '-B', '-q', '-f', pom, *goals, *sys.argv[1:], check=False,
            stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
    out = re.sub(r'\x1b\[[0-9;]*m', '', r.stdout)  # Maven 3.8 colours despite -B
    if r.returncode and check:
        sys.exit(out + '\nfailed: mvn ' + ' '.join(goals))
    return True if check is None and r.returncode == 0 else out


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(text)


def dep_xml(g, a, v, type='jar'):
    return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<type>{type}</type>{NO_DEPS}</dependency>\n')


def pom_xml(g, a, v, packaging='jar', deps=''):
    return (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<packaging>{packaging}</packaging><dependencies>\n{deps}</dependencies></project>\n')


if not (shutil.which('aapt') and os.path.exists(FRAMEWORK)):
    sys.exit('needs Debian\'s aapt and framework-res: apt-get install -y aapt android-framework-res')
REPO = mvn(os.path.join(BASE, 'pom.xml'), 'org.apache.maven.plugins:maven-help-plugin:3.4.0:evaluate',
           '-Dexpression=settings.localRepository', '-DforceStdout').strip()
POMS, WANT, MISSING = {}, set(), set()


def path(g, a, v, ext):
    return f'{REPO}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.{ext}'


def fetch(items):
    """Download (g, a, v, ext) files into the local repository; note those that the repository lacks."""
    items = set(items)
    while items:
        pom = os.path.join(OUT, 'fetch', 'pom.xml')
        write(pom, pom_xml('fetch', 'fetch', '1', deps=''.join(dep_xml(*i) for i in sorted(items))))
        out = mvn(pom, 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1:resolve', check=None)
        if out is True:
            return
        lacking = {i for i in items if f'{i[0]}:{i[1]}:{i[3]}:{i[2]}' in out}
        if not lacking:
            sys.exit(out + '\nfailed: mvn dependency:resolve ' + pom)
        MISSING.update(lacking)
        items -= lacking


def vkey(v):  # 1.8.0-alpha01 < 1.8.0 < 1.8.0.1
    words = {'snapshot': 0, 'dev': 1, 'alpha': 2, 'beta': 3, 'rc': 4}
    return [(1, int(p)) if p.isdigit() else (0, words.get(p.lower(), 5))
            for p in re.findall(r'\d+|[a-zA-Z]+', v)] + [(0, 5)]


def plain(v):  # "[1.7.6]", "[1.8.2,1.8.2]", "[1.0,)": the lower bound
    return re.split(r'[,\])]', v.strip('[( '))[0].strip() if v and v[0] in '[(' else v


def pom(g, a, v):
    """A POM's packaging, dependencies and (if Gradle published it) constraints; None until downloaded."""
    if (g, a, v) in POMS:
        return POMS[g, a, v]
    if (g, a, v, 'pom') in MISSING:  # not served: the graph goes on; an error if it ends up selected
        return {'packaging': 'missing', 'deps': [], 'constraints': {}, 'props': {}, 'mgmt': {}}
    f = path(g, a, v, 'pom')
    if not os.path.exists(f):
        WANT.add((g, a, v, 'pom'))
        return None
    text = open(f, encoding='utf-8').read()
    root = ET.fromstring(text.encode())
    for e in root.iter():
        e.tag = e.tag.split('}')[-1]
    t = lambda e, n: (e.findtext(n) or '').strip() if e is not None else ''
    props, mgmt, own = {}, {}, {}
    par = root.find('parent')
    if par is not None:
        pp = pom(t(par, 'groupId'), t(par, 'artifactId'), t(par, 'version'))
        if pp is None:
            return None
        props.update(pp['props'])
        mgmt.update(pp['mgmt'])
    v0 = t(root, 'version') or t(par, 'version')
    props.update({e.tag: (e.text or '').strip() for e in root.findall('properties/*')})
    props.update({'project.groupId': t(root, 'groupId') or t(par, 'groupId'), 'project.version': v0,
                  'version': v0, 'pom.version': v0, 'project.parent.version': t(par, 'version')})
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)

    def deps(where):
        for d in root.findall(where):
            yield (sub(t(d, 'groupId')), sub(t(d, 'artifactId')), plain(sub(t(d, 'version'))),
                   t(d, 'scope') or 'compile', t(d, 'optional') == 'true', t(d, 'type'))
    for g1, a1, v1, scope, _, type_ in deps('dependencyManagement/dependencies/dependency'):
        if scope == 'import' and type_ == 'pom':
            bom = pom(g1, a1, v1)
            if bom is None:
                return None
            mgmt.update(bom['mgmt'])
        elif (g1, a1) not in own or vkey(v1) > vkey(own[g1, a1]):
            own[g1, a1] = v1
    mgmt.update(own)
    POMS[g, a, v] = {
        'packaging': t(root, 'packaging') or 'jar', 'props': props, 'mgmt': mgmt,
        'constraints': own if 'published-with-gradle-metadata' in text else {},
        'deps': [(g1, a1, v1 or mgmt.get((g1, a1))) for g1, a1, v1, scope, optional, _
                 in deps('dependencies/dependency') if scope in ('compile', 'runtime') and not optional]}
    return POMS[g, a, v]


def resolve(roots):
    """Like Gradle: each module at the highest version that the selected modules ask for."""
    sel = {}
    for _ in range(100):
        req, edges, cons = defaultdict(list), {}, []
        for ga, v in roots:
            req[ga].append(v)
        queue = [ga for ga, _ in roots]
        while queue:
            ga = queue.pop(0)
            if ga in edges:
                continue
            edges[ga] = []
            p = pom(*ga, sel.get(ga) or max(req[ga], key=vkey))
            if p:
                for g, a, v in p['deps']:
                    req[g, a] += [v] if v else []
                    edges[ga].append((g, a))
                    queue.append((g, a))
                cons += p['constraints'].items()
        if WANT:
            fetch(WANT)
            WANT.clear()
            continue
        for ga, v in cons:  # Gradle's constraints (dependencyManagement) bind modules in the graph
            if ga in edges:
                req[ga].append(v)
        for g, a in edges:  # a multiplatform root (collection) goes with its variant (collection-jvm)
            root = (g, re.sub(r'-(android|jvm)$', '', a))
            if root != (g, a) and root in edges:
                req[root] += req[g, a]
        new = {ga: max(req[ga], key=vkey) for ga in edges}
        if new == sel:
            return sel, edges
        sel = new
    sys.exit('resolution did not settle')


def reach(starts, edges):
    out, queue = set(), list(starts)
    while queue:
        ga = queue.pop()
        if ga not in out:
            out.add(ga)
            queue += edges[ga]
    return out


def install(file, g, a, v, ext='jar'):
    """Put a file with a dependency-free POM straight into the local repository."""
    os.makedirs(os.path.dirname(path(g, a, v, ext)), exist_ok=True)
    shutil.copyfile(file, path(g, a, v, ext))
    write(path(g, a, v, 'pom'), pom_xml(g, a, v))
    return path(g, a, v, ext)


def edit_xml(dirs, fix):
    for top in dirs:
        for dp, _, fs in os.walk(top):
            for f in (os.path.join(dp, f) for f in fs if f.endswith('.xml')):
                x = open(f, encoding='utf-8').read()
                if fix(x) != x:
                    write(f, fix(x))


def merge_manifest(app_manifest, aars, out):
    """The app's manifest plus the AARs' <activity> entries (ui-test-manifest's ComponentActivity...)."""
    ET.register_namespace('android', ANDROID[1:-1])
    tree = ET.parse(app_manifest)
    app = tree.getroot().find('application')
    have = {e.get(ANDROID + 'name') for e in app}
    for d in aars:
        m = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot()
        for act in m.findall('application/activity'):
            name = act.get(ANDROID + 'name')
            name = m.get('package') + name if name.startswith('.') else name
            if name not in have:
                act.set(ANDROID + 'name', name)
                app.append(act)
                have.add(name)
    tree.write(out, xml_declaration=True, encoding='utf-8')
    return tree.getroot().get('package')


def main():
    project = ET.parse(os.path.join(BASE, 'pom.xml')).getroot()
    G, AID, VER = (project.findtext('{http://maven.apache.org/POM/4.0.0}' + k)
                   for k in ('groupId', 'artifactId', 'version'))
    roots = {'main': [], 'test': []}
    for line in open(os.path.join(BASE, 'androidx.txt')):
        if line.split('#')[0].strip():
            scope, coord = line.split()[:2]
            g, a, v = coord.split(':')
            roots[scope].append(((g, a), v))
    sel, edges = resolve(roots['main'] + roots['test'])
    # a multiplatform module's -jvm variant gives way to its -android one (coil-core-jvm, coil-core-android)
    sel = {(g, a): v for (g, a), v in sel.items() if not (a.endswith('-jvm') and (g, a[:-4] + '-android') in sel)}
    main_set = reach([ga for ga, _ in roots['main']], edges)
    gone = [f'{g}:{a}:{v}' for (g, a), v in sel.items() if pom(g, a, v)['packaging'] == 'missing']
    if gone:
        sys.exit('not served by the repository: ' + ' '.join(gone))
    files = {ga: {'aar': 'aar', 'pom': None}.get(pom(*ga, v)['packaging'], 'jar') for ga, v in sel.items()}
    files = {ga: ext for ga, ext in files.items() if ext}
    missing = {(*ga, sel[ga], ext) for ga, ext in files.items() if not os.path.exists(path(*ga, sel[ga], ext))}
    if missing:
        fetch(missing)

    shutil.rmtree(OUT, ignore_errors=True)
    aars, deps = [], {'main': '', 'test': ''}
    for (g, a), ext in sorted(files.items()):
        v, scope = sel[g, a], 'main' if (g, a) in main_set else 'test'
        with zipfile.ZipFile(path(g, a, v, ext)) as z:
            names = z.namelist()
            if ext == 'jar':
                if any(n.endswith('.class') for n in names):  # skip Kotlin-metadata-only jars
                    deps[scope] += dep_xml(g, a, v)
                continue
            d = os.path.join(OUT, 'aar', f'{g}-{a}-{v}')
            z.extractall(d)
        aars.append(d)
        jars = ['classes.jar'] + sorted(n for n in names if re.match(r'libs/[^/]+\.jar$', n))
        for i, jar in enumerate(j for j in jars if os.path.exists(os.path.join(d, j))):
            install(os.path.join(d, jar), 'aar.' + g, a + (f'-lib{i}' if i else ''), v)
            deps[scope] += dep_xml('aar.' + g, a + (f'-lib{i}' if i else ''), v)
    print(f'androidx.py: {len(sel)} modules, {len(aars)} of them AARs')

    # Resources: the app's first (it wins over the AARs'), R for the app and each library package.
    manifest = os.path.join(OUT, 'AndroidManifest.xml')
    app_pkg = merge_manifest(os.path.join(BASE, 'src/main/AndroidManifest.xml'), aars, manifest)
    res = [r for r in [os.path.join(BASE, 'src/main/res')] + [os.path.join(d, 'res') for d in aars]
           if os.path.isdir(r)]
    pkgs = {ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package') for d in aars
            if os.path.exists(os.path.join(d, 'R.txt')) and os.path.getsize(os.path.join(d, 'R.txt'))}
    libres = [r for r in res if r.startswith(OUT)]
    # Debian's aapt is aapt 1: it wants aapt2's <id name=".."/> as <item type="id" .../>
    edit_xml(libres, lambda x: re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x))
    gen, apk = os.path.join(OUT, 'r-src'), os.path.join(OUT, 'resources.ap_')
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', gen, '-F', apk, '--extra-packages', ':'.join(sorted((pkgs | {SHARED}) - {app_pkg}))]
    cmd += [x for r in res for x in ('-S', r)]
    while True:  # attributes newer than aapt's framework (Android 10), like android:lStar: left out
        r = run(*cmd, check=False, stderr=subprocess.PIPE)
        newer = set(re.findall(r'unable to find attribute android:(\w+)', r.stderr))
        if r.returncode == 0 or not newer:
            break
        print('androidx.py: left out attributes that aapt does not know:', *sorted(newer))
        edit_xml(libres, lambda x: re.sub(r'<attr name="android:(%s)"\s*/>' % '|'.join(newer), '', x))
    if r.returncode:
        sys.exit(r.stderr + '\naapt failed')
    # the app keeps its own checked-in R.java (ids pinned by res/values/public.xml): aapt's copy stays out
    shutil.rmtree(os.path.join(gen, *app_pkg.split('.')))
    run('javac', '-nowarn', '-d', os.path.join(OUT, 'r'), *[os.path.join(dp, f) for dp, _, fs in os.walk(gen) for f in fs])
    run('jar', 'cf', os.path.join(OUT, 'r.jar'), '-C', os.path.join(OUT, 'r'), '.')
    install(os.path.join(OUT, 'r.jar'), G, AID + '-android-r', VER)
    deps['main'] += dep_xml(G, AID + '-android-r', VER)

    # What Robolectric reads from the test class path; kept in the local repository, safe from `mvn clean`.
    cfg = AID + '-android-test-config'
    props = (f'android_merged_manifest={install(manifest, G, cfg, VER, "xml")}\n'
             f'android_resource_apk={install(apk, G, cfg, VER, "ap_")}\nandroid_custom_package={app_pkg}\n')
    write(os.path.join(OUT, 'cfg', 'com/android/tools/test_config.properties'), props)
    run('jar', 'cf', os.path.join(OUT, 'cfg.jar'), '-C', os.path.join(OUT, 'cfg'), '.')
    install(os.path.join(OUT, 'cfg.jar'), G, cfg, VER)
    deps['test'] += dep_xml(G, cfg, VER)

    for scope in deps:
        write(path(G, f'{AID}-android-{scope}', VER, 'pom'), pom_xml(G, f'{AID}-android-{scope}', VER, 'pom', deps[scope]))
    print(f'androidx.py: wrote {G}:{AID}-android-main and {AID}-android-test ({VER}, pom) to {REPO}')


main()
